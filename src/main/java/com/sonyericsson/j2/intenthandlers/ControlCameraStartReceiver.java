/*
 * Starts the camera stream for the controlling Aea. It reads a video socket name and a data_uri
 * file path from the intent. When the sender is at control level, it queues a
 * CameraCommandControlImage built by startCamera on the controlling Aea's queue. A sender without
 * control is sent a sensor error intent for the camera sensor id instead, so it learns that the
 * start was refused.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CameraCommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlCameraStartReceiver extends AeaIntentReceiverCamera {

    private final ControlLevelAeaStack mControlAeaStack;
    /**
     * Sensor id reported back in the error intent when a non-controlling Aea asks to start the
     * camera.
     */
    private final int CAMERA_SENSOR_ID = 19;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlCameraStartReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        String videoSocketName = intent.getStringExtra("camera_video_socket_name");
        String audioSocketName = null;
        String filePath = intent.getStringExtra("data_uri");

        AhaLog.d("camera socket name: V = " + videoSocketName + "  A = " + audioSocketName);

        if (!mControlAeaStack.isControlling(aea)) {
            AhaLog.d("Wrong accessory state, control level needed, ignoring camera start request.");
            aea.sendSensorErrorIntent(CAMERA_SENSOR_ID);
        } else {
            CameraCommandControlImage cmd = new CameraCommandControlImage();
            cmd.startCamera(videoSocketName, audioSocketName, filePath);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.CAMERA_START");
    }
}
