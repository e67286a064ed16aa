/*
 * Reports a moving detection event for a channel, with its kind and its result.
 */
package com.draratro.activityengine.movingdetection;

public interface SMDCallBack {

    public void onMDStatusChanged(int ch, SMDCallBackType type, SMDResult result);
}
