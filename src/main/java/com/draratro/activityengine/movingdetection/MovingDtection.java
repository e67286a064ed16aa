/*
 * Declares the moving detection engine's lifecycle, configuration, sensor and version calls, each
 * returning an int.
 */
package com.draratro.activityengine.movingdetection;

public interface MovingDtection {

    public int Initialize(int ch);
    public int Finalize();

    public int SetConfig(SMDConfig config, SMDParam param);

    public int StartSensor();
    public int StopSensor();

    public int GetVersion(MDVersion version);
}
