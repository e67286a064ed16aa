/*
 * Applies camera settings from a broadcast. JPEG quality, resolution and mode are read from
 * extras. When the sender is the controlling Aea, they are passed to cameraModeSet on a new
 * CameraCommandControlImage, which is queued on the controlling Aea's control image queue. Senders
 * must hold the camera permission set by AeaIntentReceiverCamera.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CameraCommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlCameraModeReceiver extends AeaIntentReceiverCamera {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlCameraModeReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Each missing extra becomes -1 and is passed on unchanged; no range check is done here.
        int jpegQuality = intent.getIntExtra("camera_jpeg_quality", -1);
        int resolution = intent.getIntExtra("camera_resolution", -1);
        int recordingMode = intent.getIntExtra("camera_mode", -1);

        // A request from a non-controlling Aea is dropped without a log.
        if (mControlAeaStack.isControlling(aea)) {
            CameraCommandControlImage cmd = new CameraCommandControlImage();
            cmd.cameraModeSet(jpegQuality, resolution, recordingMode);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.CAMERA_SET_MODE");
    }
}
