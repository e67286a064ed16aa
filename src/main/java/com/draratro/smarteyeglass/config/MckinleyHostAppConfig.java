/*
 * Describes the host app to the framework: its package name, a version string from the caller, 32
 * by 32 icons, and the API version it uses for each API area.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.HostAppConfig;

public class MckinleyHostAppConfig implements HostAppConfig {

    private String version;

    public MckinleyHostAppConfig(String version) {
        this.version = version;
    }

    @Override
    public String getAhaPackageName() {
        // This is the same package that MisiAha belongs to, which the extensions use to build
        // their android.resource icon URIs.
        return "com.draratro.smarteyeglass";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int getIconWidth() {
        return 32;
    }

    @Override
    public int getIconHeight() {
        return 32;
    }

    @Override
    public int usesNotificationApiVersion() {
        return 1;
    }

    @Override
    public int usesWidgetApiVersion() {
        return 3;
    }

    @Override
    public int usesControlApiVersion() {
        return 4;
    }

    @Override
    public int usesSensorApiVersion() {
        return 1;
    }

    public int usesSmartEyeglassApiVersion() {
        return 4;
    }

}
