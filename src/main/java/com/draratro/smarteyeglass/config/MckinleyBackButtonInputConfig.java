/*
 * Declares the Back key as an enabled keypad input; MckinleyInputConfig adds it as the last of its
 * three keys.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.KeyPadConfig;

public class MckinleyBackButtonInputConfig implements KeyPadConfig {

    @Override
    public String getType() {
        return "Back";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
