/*
 * Declares the int-returning calls of an activity analysis engine: setup and teardown,
 * configuration, sensor start and stop, and version query.
 */
package com.draratro.activityengine.core;

public interface LCActivityAnalysis {
    
    public int Initialize(int ch);     
    public int Finalize();              
    
    public int SetConfig(LCConfig config, boolean reset, LCParam param);    
    
    public int StartSensor(int type);
    public int StopSensor();        
    
    public int GetVersion(LCVersion version);
}
