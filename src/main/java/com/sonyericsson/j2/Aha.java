package com.sonyericsson.j2;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.lwm.LwmAhaRegistratorImpl;

/**
 * Base of the host application. Services, activities and receivers cast the application context
 * to this class to reach the engine, the LWM configuration and the app-specific resources.
 */
public abstract class Aha extends Application {

    /**
     * @return the engine of this application, or null while it has not been built
     */
    public abstract AhaEngine getAhaEngine();

    /**
     * @return the configuration registered with the LWM
     */
    public abstract LwmAhaConfig getLwmConfig();

    /**
     * @return the status bar icon shown while connected
     */
    public abstract int getIconResourceId();

    /**
     * @return the status bar icon shown for a firmware update
     */
    public abstract int getFotaIconResourceId();

    /**
     * @return the status bar icon shown while disconnected
     */
    public abstract int getDisconnectedIconResourceId();

    /**
     * @return the intent opening the extension preferences
     */
    public abstract Intent getExtensionPreferencesActivityIntent();

    /**
     * @return the intent opening the main preferences
     */
    public abstract Intent getMainPreferencesActivityIntent();

    /**
     * Closes the current engine and builds a new one.
     */
    public abstract void resetEngine();

    /**
     * Gets the version name of this application's package.
     *
     * @return the versionName, or null if the package info cannot be read
     */
    public String getVersion() {
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AhaLog.d(e, "Failed to get the version of %s.", getPackageName());
        }
        return version;
    }

    /**
     * Registers this host application in the LWM registration database.
     *
     * @param config the configuration to register
     * @return the result of {@link LwmAhaRegistratorImpl#registerAha(LwmAhaConfig)}
     */
    public boolean registerWithLwm(LwmAhaConfig config) {
        return new LwmAhaRegistratorImpl(getContentResolver()).registerAha(config);
    }
}
