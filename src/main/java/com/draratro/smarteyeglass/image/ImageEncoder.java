package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;

/** Converts rows of a bitmap into the byte format the accessory displays. */
public interface ImageEncoder {
    /**
     * Encodes the rows from top to top + height of the bitmap.
     *
     * @param bitmap the source image
     * @param top the first row to encode
     * @param height the number of rows to encode
     * @return the encoded image data
     */
    byte[] convert(Bitmap bitmap, int top, int height);
}
