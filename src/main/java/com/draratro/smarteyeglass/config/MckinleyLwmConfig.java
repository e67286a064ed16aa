/*
 * Gathers the host app, device, display, sensor, input and widget configurations into one
 * top-level configuration. The constructor builds all six eagerly: the app version goes to the
 * host app config, the firmware version goes to the device config, and the other four take no
 * arguments. Each getter returns the same instance on every call, so each part is created once per
 * MckinleyLwmConfig.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.DeviceConfig;
import com.sonyericsson.j2.config.DisplayConfig;
import com.sonyericsson.j2.config.HostAppConfig;
import com.sonyericsson.j2.config.InputConfig;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.config.SensorsConfig;
import com.sonyericsson.j2.config.WidgetConfig;

public class MckinleyLwmConfig implements LwmAhaConfig {

    private HostAppConfig hostAppConfig;
    private DeviceConfig deviceConfig;
    private DisplayConfig displayConfig;
    private SensorsConfig sensorConfig;
    private InputConfig inputConfig;
    private WidgetConfig widgetConfig;

    /**
     * Neither argument is checked; a null reaches getVersion or getFirmwareVersion unchanged.
     */
    public MckinleyLwmConfig(String version, String fwVersion) {
        hostAppConfig = new MckinleyHostAppConfig(version);
        deviceConfig = new MckinleyDeviceConfig(fwVersion);
        displayConfig = new MckinleyDisplayConfig();
        sensorConfig = new MckinleySensorsConfig();
        inputConfig = new MckinleyInputConfig();
        widgetConfig = new MckinleyWidgetConfig();
    }


    @Override
    public HostAppConfig getHostAppConfig() {
        return hostAppConfig;
    }

    @Override
    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    @Override
    public DisplayConfig getDisplayConfig() {
        return displayConfig;
    }

    @Override
    public SensorsConfig getSensorConfig() {
        return sensorConfig;
    }

    @Override
    public InputConfig getInputConfig() {
        return inputConfig;
    }

    @Override
    public WidgetConfig getWidgetConfig() {
        return widgetConfig;
    }
}
