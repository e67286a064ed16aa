/*
 * Stand-in for the native library McKinleyAhaImageEncoder, which the app loads in
 * com.draratro.smarteyeglass.video.VideoEncoder and which cannot be had. A Robolectric shadow:
 * the library is not loaded, and the three conversions turn ARGB pixels into YUV 4:2:0 (BT.601,
 * video range; each 2x2 block takes the chroma of its top-left pixel): planar (Y, then U, then
 * V), NV21 (Y, then V and U interleaved) and NV12 (Y, then U and V interleaved).
 */
package com.draratro.standin;

import com.draratro.smarteyeglass.video.VideoEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoEncoder.class)
public class ShadowVideoEncoder {

    /** Replaces the static block, which loads the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void encodeYUV420P(byte[] yuvOut, int[] rgbIn, int width, int height) {
        int quarter = (width / 2) * (height / 2);
        encode(yuvOut, rgbIn, width, height, width * height, 1, width * height + quarter, 1);
    }

    @Implementation
    protected static void encodeNV21(byte[] yuvOut, int[] rgbIn, int width, int height) {
        encode(yuvOut, rgbIn, width, height, width * height + 1, 2, width * height, 2);
    }

    @Implementation
    protected static void encodeNV12(byte[] yuvOut, int[] rgbIn, int width, int height) {
        encode(yuvOut, rgbIn, width, height, width * height, 2, width * height + 1, 2);
    }

    /**
     * Writes the Y plane, then the U and V samples of each 2x2 block from their first index on,
     * each step bytes after the last.
     */
    private static void encode(byte[] yuv, int[] argb, int width, int height, int u, int uStep,
            int v, int vStep) {
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = argb[row * width + column];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                yuv[row * width + column] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (row % 2 == 0 && column % 2 == 0) {
                    yuv[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    u += uStep;
                    v += vStep;
                }
            }
        }
    }
}
