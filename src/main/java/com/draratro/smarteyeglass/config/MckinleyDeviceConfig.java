/*
 * Reports fixed identity values for the glasses, plus a firmware version that the caller supplies.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.DeviceConfig;

public class MckinleyDeviceConfig implements DeviceConfig {

    /**
     * The constructor sets it once and getFirmwareVersion returns it unchanged; a null argument is
     * passed through as is.
     */
    private String fwVersion;

    public MckinleyDeviceConfig(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    @Override
    public String getModel() {
        return "SmartEyeglass";
    }

    @Override
    public String getType() {
        return "";
    }

    @Override
    public String getSubType() {
        return "";
    }

    @Override
    public String getMarketingName() {
        return "SmartEyeglass";
    }

    @Override
    public String getVendor() {
        return "Sony Mobile";
    }

    @Override
    public String getUid() {
        return "666";
    }

    @Override
    public String getFirmwareVersion() {
        return fwVersion;
    }

    @Override
    public int getWidgetHeight() {
        // This 60 by 380 size matches MckinleyWidgetConfig's cell and the bitmap that
        // HomeWidgetAea draws, so change all three together.
        return 60;
    }

    @Override
    public int getWidgetWidth() {
        return 380;
    }

    @Override
    public boolean hasVibrator() {
        return false;
    }

    @Override
    public int hasLayoutSupport() {
        return 11;
    }

}
