/*
 * Reports the display's fixed properties: 419 by 138 pixels, 255 colors, refresh rate 15, latency
 * 1, and both tap and motion touch.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.DisplayConfig;

public class MckinleyDisplayConfig implements DisplayConfig {

    @Override
    public int getDisplayWidth() {
        // This width is larger than the 380-pixel widget width configured in MckinleyWidgetConfig.
        return 419;
    }

    @Override
    public int getDisplayHeight() {
        return 138;
    }

    @Override
    public int getColors() {
        return 255;
    }

    @Override
    public int getRefreshRate() {
        return 15;
    }

    @Override
    public int getLatency() {
        return 1;
    }

    @Override
    public boolean hasTapTouch() {
        return true;
    }

    @Override
    public boolean hasMotionTouch() {
        return true;
    }

}
