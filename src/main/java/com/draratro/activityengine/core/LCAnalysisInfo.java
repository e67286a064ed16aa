/*
 * Holds one set of analysis settings: an enable flag, which analyses to run (steps, frequency), a
 * float latency, and which sensors (accel, gyro, atmo) to use. It is a plain mutable bean with no
 * validation, so booleans start false and latency starts at 0.0.
 */
package com.draratro.activityengine.core;

public class LCAnalysisInfo {
    
    private boolean enable;
    private boolean analysis_Steps;
    private boolean analysis_Freq;
    /**
     * Stored exactly as given, with no range check, so zero and negative values are kept.
     */
    private float latency;
    private boolean usingAccel;
    private boolean usingGyro;
    private boolean usingAtmo;
    
    public boolean isEnable() {
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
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
    public float getLatency() {
        return latency;
    }
    public void setLatency(float latency) {
        this.latency = latency;
    }
    public boolean isUsingAccel() {
        return usingAccel;
    }
    public void setUsingAccel(boolean usingAccel) {
        this.usingAccel = usingAccel;
    }
    public boolean isUsingGyro() {
        return usingGyro;
    }
    /**
     * The parameter is named differently from the field, but the value goes into usingGyro.
     */
    public void setUsingGyro(boolean usingGryo) {
        this.usingGyro = usingGryo;
    }
    public boolean isUsingAtmo() {
        return usingAtmo;
    }
    public void setUsingAtmo(boolean usingAtmo) {
        this.usingAtmo = usingAtmo;
    }
    
    
}
