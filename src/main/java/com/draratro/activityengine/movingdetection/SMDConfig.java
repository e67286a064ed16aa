/*
 * Holds moving detection settings: a sampling rate, a moving threshold, and whether stream events
 * are enabled. None of the values is validated.
 */
package com.draratro.activityengine.movingdetection;

public class SMDConfig {
   
    private int     samplingrate;
    private int     moving_threshold;
    
    private boolean enableStream;

    public int getSamplingrate() {
        return samplingrate;
    }

    public void setSamplingrate(int samplingrate) {
        this.samplingrate = samplingrate;
    }
    
    public int getMoving_threshold() {
        return moving_threshold;
    }
   
    public void setMoving_threshold(int moving_threshold) {
        this.moving_threshold = moving_threshold;
    }
   
    /**
     * The accessors are named isStream and setStream, but the field they read and write is
     * enableStream.
     */
    public boolean isStream() {
        return enableStream;
    }

    public void setStream(boolean stream) {
        this.enableStream = stream;
    }
    
}
