/*
 * Package name, intent action and extra keys shared with the Liveware application;
 * LAUNCH_EXTRA_ADDRESS equals the "Address" extra AhaService reads.
 */
package com.sonyericsson.j2;

/**
 * Constants shared with the Liveware application.
 */
public interface Liveware {
    public static final String PACKAGE_NAME = "com.sonyericsson.extras.liveware";
    public static final String LAUNCH_EXTRA_ADDRESS = "Address";
    public static final String ACTION_START_ACCY_VIEW = "com.sonyericsson.extras.liveware.START_ACCY_VIEW";
    public static final String EXTRA_ACCESSORY_NAME = "com.sonyericsson.extras.liveware.extra.ACCESSORY_NAME";
}
