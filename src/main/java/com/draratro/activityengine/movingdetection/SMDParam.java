package com.draratro.activityengine.movingdetection;

/**
 * Extra parameters passed with SMDConfig to SetConfig. It holds nothing yet; the caller passes a
 * fresh instance.
 */
public class SMDParam {

    public SMDParam(){
    }

}
