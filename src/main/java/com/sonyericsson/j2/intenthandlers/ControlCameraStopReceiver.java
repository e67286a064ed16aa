/*
 * Stops the camera on request. When the sending Aea is at control level, a
 * CameraCommandControlImage set up by stopCamera is queued on the controlling Aea's control image
 * queue. Senders must hold the camera permission from AeaIntentReceiverCamera.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CameraCommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlCameraStopReceiver extends AeaIntentReceiverCamera {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlCameraStopReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A stop from a non-controlling Aea is dropped without a log or error intent, unlike a
        // start, which reports a sensor error.
        if (mControlAeaStack.isControlling(aea)) {
            CameraCommandControlImage cmd = new CameraCommandControlImage();
            cmd.stopCamera();
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.CAMERA_STOP");
    }
}
