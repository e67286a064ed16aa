/*
 * Holds one result delivered through onLCChanged: a timestamp, an activity code, a frequency, a
 * step count and a recognition type.
 */
package com.draratro.activityengine.core;

public class LCResult {

    /**
     * The timestamp is a double, so it can hold fractional values; nothing here fixes its scale.
     */
    private double timestamp;
    private int    activity;
    private float  freq;
    /**
     * Steps is a long, so counts beyond the int range still fit.
     */
    private long   steps;
    private LCRcgType type;
    
    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public float getFreq() {
        return freq;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public LCRcgType getType() {
        return type;
    }

    public void setType(LCRcgType type) {
        this.type = type;
    }


}
