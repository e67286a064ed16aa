/*
 * Binds every activity analysis call to a native method in a JNI library that is loaded once, when
 * the class initializes. The result callback is left empty.
 */
package com.draratro.activityengine.core;

public class LCActivityAnalysisNativeLibrary implements LCActivityAnalysis,LCCallBack {

    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError
        // before any native call runs.
        System.loadLibrary("jLCActivityAnalysisLibrary");       
    }

    @Override
    public native int Initialize(int ch);
    @Override
    public native int Finalize();

    @Override
    public native int SetConfig(LCConfig config, boolean reset, LCParam param);

    @Override
    public native int StartSensor(int type);
    @Override
    public native int StopSensor();

    @Override
    public native int GetVersion(LCVersion version);

    @Override
    public void onLCChanged(int ch, LCResult result) {
    }
}
