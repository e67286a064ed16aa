package com.sonyericsson.j2.content;

import android.graphics.Bitmap;

/**
 * Scales images down to fit a size.
 */
public class ImageScaler {

    private ImageScaler() {
    }

    /**
     * Scale a bitmap down, keeping its aspect ratio, so that it fits within the given size. A
     * bitmap that already fits is returned as it is.
     * @param bitmap the bitmap to scale, may be null.
     * @param maxWidth the largest allowed width.
     * @param maxHeight the largest allowed height.
     * @return the scaled bitmap, the given bitmap if it fits, or null if it was null.
     */
    public static Bitmap scaleIfNecessary(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Callers pass the result of a decode straight in, so a failed decode stays null.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The side that overflows most decides the factor. For example 200x100 into 52x52 gives
        // 52x26.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
