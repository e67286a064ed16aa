/*
 * Receives an analysis result tagged with the channel number it belongs to.
 */
package com.draratro.activityengine.core;

public interface LCCallBack {

    public void onLCChanged(int ch, LCResult result);
}
