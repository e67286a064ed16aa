/*
 * Carries the moving score reported with each event through onMDStatusChanged.
 */
package com.draratro.activityengine.movingdetection;

public class SMDResult {

    private int moving_score;

    public int getMoving_score() {
        return moving_score;
    }

    public void setMoving_score(int moving_score) {
        this.moving_score = moving_score;
    }
    
}
