package com.sonyericsson.j2;

import com.sonyericsson.j2.content.Aea;

/**
 * An interface used when sending requests to the extension.
 */
public interface ExtensionHandler {

    /**
     * Event data updated/invalidated.
     * @param level the invalidation level.
     * @param kind Data kind.
     */
    void levelInvalidate(EInvalidateLevel level, String kind);

    /**
     * Enter event level.
     * @param aea the destination extension.
     */
    void enterEventLevel(Aea aea);

    /**
     * The power mode is a raw int; the meaning of its values and of the returned flag is left to
     * the implementation.
     */
    boolean setPowerMode(int nPowerMode);

    /**
     * Send an Host App Event to AEA.
     * @param hostAppEvent the data.
     */
    void sendHostAppEvent(int hostAppEvent);

    /**
     * Requested invalidation level.
     */
    public enum EInvalidateLevel {
        /**
         * Aha requests event extension to invalidate its data.
         */
        EventLevel,
        /**
         * Widget should be updated.
         */
        WidgetLevel,
        /**
         * Invalidate event and widget.
         */
        All
    }
}
