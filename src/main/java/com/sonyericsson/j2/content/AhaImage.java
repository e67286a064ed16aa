package com.sonyericsson.j2.content;

import android.graphics.Bitmap;

/**
 * Image to be displayed on the accessory.
 */
public interface AhaImage {

    /**
     * Method used to get image data in byte array format.
     * @param quality the requested quality
     * @return byte[] containing data for AhaImage.
     */
    byte[] getImageData(int quality);

    /**
     * Method used to get a bitmap image data in byte array format.
     *
     * @return byte[] containing data for AhaImage.
     */
    byte[] getImageData();

    /**
     * Getter for the height of the image.
     * @return the height
     */
    int getHeight();

    /**
     * Getter for the width of the image.
     * @return the width
     */
    int getWidth();

    /**
     * @return the full size bitmap
     */
    Bitmap getFullSizeBitmap();
}
