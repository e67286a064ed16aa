/*
 * Turns a still-capture broadcast into a camera command for the accessory. If the sending Aea is
 * at control level, a CameraCommandControlImage set up by cameraCapture is queued on the
 * controlling Aea's control image queue. Registration goes through AeaIntentReceiverCamera, so
 * senders must hold its camera permission.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CameraCommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlCameraCaptureReqReceiver extends AeaIntentReceiverCamera {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlCameraCaptureReqReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Requests from an Aea that is not controlling are dropped silently, with no log and no
        // error reply.
        if (mControlAeaStack.isControlling(aea)) {
            CameraCommandControlImage cmd = new CameraCommandControlImage();
            cmd.cameraCapture();
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.CAMERA_CAPTURE_STILL");
    }

}
