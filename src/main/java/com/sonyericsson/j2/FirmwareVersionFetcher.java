package com.sonyericsson.j2;

/**
 * Supplies the installed accessory firmware version as a string.
 */
public interface FirmwareVersionFetcher {
    /**
     * Fetch the currently installed accessory firmware version.
     *
     * @return The firmware version.
     */
    String getFirmwareVersion();
}
