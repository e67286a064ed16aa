/*
 * Fixes both the widget cell and the widget maximum at 380 by 60, so a widget spans exactly one
 * cell. Also reports accessory state 1 and a fixed type string.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.WidgetConfig;

public class MckinleyWidgetConfig implements WidgetConfig {

    @Override
    public int getCellWidth() {
        return 380;
    }

    @Override
    public int getCellHeight() {
        return 60;
    }

    @Override
    public int getMaxWidth() {
        return 380;
    }

    @Override
    public int getMaxHeight() {
        return 60;
    }

    @Override
    public int getAccessoryState() {
        return 1;
    }

    @Override
    public String getType() {
        return "Undefined type";
    }

}
