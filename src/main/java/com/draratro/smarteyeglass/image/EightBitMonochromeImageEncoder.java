package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * An image encoder that produces an 8-bit monochrome image, one luma byte per pixel, row by row,
 * based on the source image's luma data.
 */
public class EightBitMonochromeImageEncoder implements ImageEncoder {
    @Override
    public byte[] convert(
            final Bitmap bitmap,
            final int top,
            final int height) {
        // Fully opaque and without a fill mask, only the luma bytes are produced.
        return this.convert(bitmap, top, height, 255, false);
    }

    /**
     * Encodes the whole bitmap with every luma value scaled by alpha.
     * @param bitmap the source image
     * @param alpha 0 (black) to 255 (unchanged)
     * @param fillShapesFlag whether the 2-bit shape mask follows the luma bytes, as in
     *            {@link SixBitMonochromeImageEncoder}
     * @return the encoded image data
     */
    public byte[] convertWithAlpha(
            final Bitmap bitmap,
            final int alpha,
            final boolean fillShapesFlag) {
        return this.convert(bitmap, 0, bitmap.getHeight(), alpha, fillShapesFlag);
    }

    private byte[] convert(
            final Bitmap bitmap,
            final int top,
            final int height,
            final int alpha,
            final boolean fillShapesFlag) {
        // Only ARGB_8888 takes the mask from alpha; every other config plots all pixels.
        boolean useAlphaFlag = bitmap.getConfig() == Bitmap.Config.ARGB_8888;

        int width = bitmap.getWidth();
        // Sized from the requested height, as in the 6-bit encoder: rows past the bitmap's last
        // row stay 0 and encode as black.
        int numPixels = width * height;
        int[] pixels = new int[numPixels];
        // 2 bits per pixel, 4 per byte, rounded up, after the luma bytes.
        int maskBytes = fillShapesFlag ? (numPixels + 3) / 4 : 0;

        bitmap.getPixels(pixels, 0, width, 0, top, width,
                Math.min(height, bitmap.getHeight() - top));
        // Zero-filled, because mask bits are ORed in.
        byte[] image = new byte[numPixels + maskBytes];

        for (int i = 0; i < numPixels; i++) {
            int argb = pixels[i];
            // 8-bit luma with the pixel's own alpha reflected, then scaled by the given alpha:
            // opaque white at alpha 255 gives 0xff, at alpha 128 gives 0x80.
            int y8 = SixBitMonochromeImageEncoder.getLumaCorrectedMonochromeValueReducedDepth(argb, 8);
            image[i] = (byte) (y8 * alpha / 255);

            if (fillShapesFlag) {
                // Pixel alpha truncated to 2 bits, or 3 (plot) without an alpha channel, most
                // significant pair first.
                int a2 = useAlphaFlag ? Color.alpha(argb) >> 6 : 3;
                image[numPixels + i / 4] |= a2 << (6 - i % 4 * 2);
            }
        }

        return image;
    }
}
