package com.sonyericsson.j2;

/**
 * Defines a callback listener for when the connection state to the headset has
 * changed.
 */
public interface HeadsetConnectionChangeListener {
    /**
     * Called when the headset has been disconnected from the accessory.
     */
    void onDisconnectHeadsetFromAizu();

    /**
     * Called when the headset has been connected to the accessory.
     */
    void onConnectHeadsetToAizu();
}
