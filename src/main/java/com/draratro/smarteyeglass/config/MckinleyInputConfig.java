/*
 * Builds the list of keypad inputs once, in the order Camera, PTT, Back, and hands that list out.
 */
package com.draratro.smarteyeglass.config;

import com.sonyericsson.j2.config.InputConfig;
import com.sonyericsson.j2.config.KeyPadConfig;

import java.util.ArrayList;
import java.util.List;

public class MckinleyInputConfig implements InputConfig {

    List<KeyPadConfig> keys;

    public MckinleyInputConfig() {
        // Capacity 0 only sets the starting size; the list grows as the three keys are added.
        keys = new ArrayList<KeyPadConfig>(0);
        keys.add(new MckinleyCameraButtonInputConfig());
        keys.add(new MckinleyPTTButtonInputConfig());
        keys.add(new MckinleyBackButtonInputConfig());

    }

    @Override
    public Iterable<KeyPadConfig> getKeys() {
        // Returns the stored list itself, not a copy.
        return keys;
    }

}
