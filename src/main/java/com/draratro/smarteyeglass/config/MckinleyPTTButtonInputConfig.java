/*
 * Declares the PTT key as an enabled keypad input; MckinleyInputConfig adds it second, between
 * Camera and Back.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.KeyPadConfig;

public class MckinleyPTTButtonInputConfig implements KeyPadConfig {

    @Override
    public String getType() {
        return "PTT";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
