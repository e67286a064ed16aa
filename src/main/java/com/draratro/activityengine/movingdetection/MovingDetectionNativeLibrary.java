/*
 * Binds the moving detection calls to native methods in a JNI library that is loaded when the
 * class initializes. Unlike the activity engine, SetConfig here has no reset flag and StartSensor
 * takes no type.
 */
package com.draratro.activityengine.movingdetection;

public class MovingDetectionNativeLibrary implements SMDCallBack, MovingDtection {

    static {
        System.loadLibrary("jMovingDetectionLibrary");
    }

    @Override
    public native int Initialize(int ch);

    @Override
    public native int Finalize();

    @Override
    public native int SetConfig(SMDConfig config, SMDParam param);

    @Override
    public native int StartSensor();

    @Override
    public native int StopSensor();

    @Override
    public native int GetVersion(MDVersion version);

    @Override
    public void onMDStatusChanged(int ch, SMDCallBackType cbtype, SMDResult result) {
        // Empty implementation is provided as default
    }
}
