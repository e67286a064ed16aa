/*
 * Declares the Camera key as an enabled keypad input; MckinleyInputConfig adds it as the first of
 * its three keys.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.KeyPadConfig;

public class MckinleyCameraButtonInputConfig implements KeyPadConfig {

    @Override
    public String getType() {
        return "Camera";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
