package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/** An image encoder that produces a 6-bit monochrome image, based on the source image's luma data. */
public class SixBitMonochromeImageEncoder implements ImageEncoder {
    @Override
    public byte[] convert(
            final Bitmap bitmap,
            final int top,
            final int height) {
        // Without a fill mask only the luma bytes are produced.
        return this.convert(bitmap, top, height, false);
    }

    public byte[]convert(
            final Bitmap bitmap,
            final int top,
            final int height,
            final boolean fillShapesFlag) {
        boolean shapeImageFlag = false;
        boolean useAlphaFlag = false;

        Bitmap.Config config = bitmap.getConfig();

        // ARGB_8888 takes the mask from alpha. Every other config falls to the else branch below
        // and plots all pixels.
        if (config == Bitmap.Config.ARGB_8888) {
            useAlphaFlag = true;
        } else if (config == Bitmap.Config.RGB_565) {
            shapeImageFlag = true;
        }
        assert (useAlphaFlag || shapeImageFlag);

        int width = bitmap.getWidth();
        // Sized from the requested height, even past the bitmap's last row. Rows that getPixels
        // cannot fill stay 0 and encode as black, with mask 0 for ARGB_8888.
        int numPixels = width * height;
        int[] pixels = new int[numPixels];
        // bit-wise computation
        int bwBytes = (int) Math.ceil((double) numPixels * 3 / 4);

        // Set up alpha mask if required
        int maskBytes;
        if (fillShapesFlag){
            // The mask uses 2 bits per pixel, 4 per byte, rounded up, and follows the luma bytes.
            // For example, 5 pixels give 2 mask bytes, next to 4 luma bytes (30 bits).
            maskBytes = (numPixels + 3) / 4;
        } else {
            maskBytes = 0;
        }

        bitmap.getPixels(pixels, 0, width, 0, top, width,
                Math.min(height, bitmap.getHeight() - top));
        // Zero-filled, because mask bits are ORed in.
        byte[] image = new byte[bwBytes + maskBytes];
        int bwByteIndex = 0;
        int nBits = 0;
        int bitBuffer = 0;
        int A6 = 0;

        for (int i = 0; i < numPixels; i++) {
            int argb = pixels[i];
            // get Y, the lightness, with the alpha reflected.
            int y6 = getLumaCorrectedMonochromeValueReducedDepth(argb, 6);

            // pack four 6-bit values into 24 bits, first pixel in the highest bits.
            bitBuffer |= y6 << (18 - nBits * 6);

            nBits++;
            // Flushes every 4 pixels (24 bits = 3 bytes), or at the last pixel. A partial group
            // writes only the bytes its bits reach: 1 pixel writes 1 byte, 2 pixels write 2, 3
            // pixels write 3.
            if (nBits == 4 || i == numPixels - 1) {
                int nBytes = (int) Math.ceil((double) nBits * 3 / 4);
                for (int j = 0; j < nBytes; j++) {
                    // Bytes are taken from bits 23–16, then 15–8, then 7–0.
                    image[bwByteIndex] = (byte) ((bitBuffer >> (16 - j * 8)) & 0xff);
                    bwByteIndex++;
                }
                bitBuffer = 0;
                nBits = 0;
            }

            // Fill shape mask values
            if (fillShapesFlag) {
                if (useAlphaFlag) {
                    // If there is an alpha channel, then use it truncated to 2 bits.
                    A6 = Color.alpha(argb) >> 6;
                } else {
                    // Otherwise, just use 3, i.e. plot all pixels.
                    A6 = 3;
                }
                // put 2bits Alpha value  beginning with most significant bit
                image[i / 4 + bwBytes] |= A6 << (6 - i % 4 * 2);
            }
        }

        return image;
    }

    /**
     * Compute the luma (a measure of lighness/brightness). This takes into account the alpha channel,
     * reducing luma if required.
     * Reduce luma depth to specified bits from least significant bit.
     * @param argb ARGB color value of a colored dot.
     * @param dstBitDepth bit depth of luma
     * @return Luma of the colored dot.  A fully opaque white gives the maximum level of the depth.
     */
    public static int getLumaCorrectedMonochromeValueReducedDepth(
            final int argb, final int dstBitDepth) {
        // Scale the brightness by the alpha value.
        int a = Color.alpha(argb);
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        // Rec. 601 weights in thousandths, so opaque white gives 255 and black gives 0.
        int y = (r * 299 + g * 587 + b * 114) / 1000;
        // Luma is scaled by alpha, so a fully transparent pixel encodes as 0 whatever its colour.
        return getLevel(y * a / 255, dstBitDepth, 8);
    }

    /**
     * Reduces a value from srcDepth bits to dstDepth bits, rounding to the nearest level.
     */
    public static int getLevel(
            int value, int dstDepth, int srcDepth) {
        assert (dstDepth <= srcDepth);
        // Negative input is clamped to 0. When dstDepth equals srcDepth, a positive value is
        // returned unchanged.
        if(value <= 0){
            value = 0;
        }else if(dstDepth < srcDepth){
            // Adds half a destination step before shifting, to round to nearest. The 255 clamp
            // keeps this right only for an 8-bit source. For example, at 8→6 bits, 130 becomes 132
            // >> 2 = 33 and 255 becomes 63.
            int res = (value + (1<<(srcDepth - dstDepth -1)));
            if(res > 255){
                res = 255;
            }
            value = res >> (srcDepth - dstDepth);
        }

        return value;
    }
}
