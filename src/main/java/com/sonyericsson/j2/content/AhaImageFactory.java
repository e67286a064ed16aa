package com.sonyericsson.j2.content;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;

/**
 * AhaImageFactory is a class for generating bitmap images in an application
 * independent manner.
 */
public interface AhaImageFactory {

    /**
     * Create an app level image.
     * @param packageName package name of the application
     * @return app level image
     */
    AhaImage createAppLevelImage(String packageName);

    /**
     * Create new events image.
     * @param event Event to be displayed.
     * @param width Width of the image.
     * @return new events bitmap.
     */
    Bitmap createNewEventsImage(Event event, int width);

    /**
     * Create a text image.
     * @param id ID in R-file of the text string.
     * @return text image
     */
    AhaImage createWidgetTextImage(int id);

    /**
     * Create a horizontal status bar image.
     * @param currentSize
     * @param destSize
     * @param currentSize2
     * @param destSize2
     * @return new status bar image.
     */
    AhaImage createHorizontalStatusBarImage(int currentSize, int destSize, int currentSize2, int destSize2);

    /**
     * Vertical version of {@link #createHorizontalStatusBarImage(int, int, int, int)}.
     * @param currentSize
     * @param destSize
     * @param currentSize2
     * @param destSize2
     * @return new status bar image
     */
    AhaImage createVerticalStatusBarImage(int currentSize, int destSize, int currentSize2, int destSize2);

    /**
     * @param packageName
     * @return app list name text image
     */
    AhaImage createAppListNameTextImage(String packageName);

    /**
     * Create a profile image.
     * @param event
     * @return profile bitmap image
     */
    AhaImage createProfileImage(Event event);

    /**
     * Clear all resources that have a long life cycle as result of caching.
     */
    void clearCachedResources();

    /**
     * @param srcBitmap
     * @return widget image
     */
    AhaImage createWidgetImage(Bitmap srcBitmap);

    /**
     * @param aea
     * @return widget image
     */
    AhaImage createWidgetImage(Aea aea);

    /**
     * @param packageName
     * @return widget image
     */
    AhaImage createWidgetImage(String packageName);

    /**
     * @return {@link Typeface} to use when rendering text.
     */
    Typeface getTypeFace();

    /**
     * @param image
     * @param width
     * @param height
     * @param appWidth
     * @param backgroundColor
     * @return control image
     */
    ControlImage createControlImage(byte[] image,
            int width,
            int height,
            int appWidth,
            int backgroundColor);

    /**
     * @param image
     * @param width
     * @param height
     * @param shadeColor
     * @param xShape
     * @param yShape
     * @param appWidth
     * @return control image
     */
    ControlImage createControlImage(byte[] image,
            int width,
            int height,
            int shadeColor,
            int xShape,
            int yShape,
            int appWidth);

    /**
     * @return no events image
     */
    ControlImage createNoEventsImage();

    /**
     * @param srcBitmap
     * @param width
     * @param height
     * @return control image
     */
    ControlImage createControlImage(Bitmap srcBitmap, int width, int height);

    /**
     * @param view
     * @return widget image
     */
    AhaImage createWidgetImageFromLayout(View view);

}
