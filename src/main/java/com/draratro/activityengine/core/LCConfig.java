/*
 * Carries the settings passed to SetConfig: a recognition type plus flags that choose step and
 * frequency analysis and which sensors (accel, gyro, atmo) to use.
 */
package com.draratro.activityengine.core;

public class LCConfig {

    /**
     * Stays null until setType is called, because there is no default recognition type.
     */
    private LCRcgType type;

    /**
     * These flags match those in LCAnalysisInfo but are named useX rather than usingX, and the two
     * classes share no code.
     */
    private boolean  analysis_Steps;
    private boolean  analysis_Freq;
    private boolean  useAccel;
    private boolean  useGyro;
    private boolean  useAtmo;
    
    public LCRcgType getType() {
        return type;
    }
    public void setType(LCRcgType type) {
        this.type = type;
    }
    public boolean isAnalysis_Steps() {
        return analysis_Steps;
    }
    public void setAnalysis_Steps(boolean analysis_Steps) {
        this.analysis_Steps = analysis_Steps;
    }
    public boolean isAnalysis_Freq() {
        return analysis_Freq;
    }
    public void setAnalysis_Freq(boolean analysis_Freq) {
        this.analysis_Freq = analysis_Freq;
    }
    public boolean isUseAccel() {
        return useAccel;
    }
    public void setUseAccel(boolean useAccel) {
        this.useAccel = useAccel;
    }
    public boolean isUseGyro() {
        return useGyro;
    }
    public void setUseGyro(boolean useGyro) {
        this.useGyro = useGyro;
    }
    public boolean isUseAtmo() {
        return useAtmo;
    }
    public void setUseAtmo(boolean useAtmo) {
        this.useAtmo = useAtmo;
    } 
    
    
}
