package com.sonyericsson.j2.content;

/**
 * Told when the widget image of an Aea has changed.
 */
public interface WidgetImageUpdateObserver {

    /**
     * @param aea the Aea whose widget image changed.
     */
    void widgetImageUpdated(Aea aea);
}
