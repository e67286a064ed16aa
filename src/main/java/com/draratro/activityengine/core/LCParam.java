/*
 * Wraps an array of LCAnalysisInfo passed to SetConfig. The constructor creates two slots that
 * stay null until they are filled.
 */
package com.draratro.activityengine.core;

public class LCParam {

    private LCAnalysisInfo[] info;

    public LCParam(){
        info = new LCAnalysisInfo[2];                       
    }
    public LCAnalysisInfo[] getInfo() {
        return info;
    }

    public void setInfo(LCAnalysisInfo[] info) {
        this.info = info;
    }
    
    
}
