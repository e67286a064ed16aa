package com.sonyericsson.j2.lwm;

import com.sonyericsson.j2.config.LwmAhaConfig;

/**
 * Stores the AHA configuration in the LWM registration database.
 */
public interface LwmAhaRegistrator {

    /**
     * Register all values in the LWM database according to the values set in the LwmAhaConfig
     * object.
     *
     * @param config
     *            to use for registering values into LWM
     *
     * @return bool true if success
     */
    public boolean registerAha(LwmAhaConfig config);

}
