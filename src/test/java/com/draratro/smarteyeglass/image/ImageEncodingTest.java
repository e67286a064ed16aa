package com.draratro.smarteyeglass.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 8-bit encoder, the compressor and MisiImage's block mode. */
@RunWith(RobolectricTestRunner.class)
public class ImageEncodingTest {

    private static Bitmap bitmap(int width, int height, int... argb) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.setPixels(argb, 0, width, 0, 0, width, height);
        return b;
    }

    /** One luma byte per pixel, scaled by the pixel's alpha and by the given alpha; the mask holds 2-bit pixel alpha. */
    @Test
    public void eightBitEncoderMapsPixelsToLuma() {
        Bitmap b = bitmap(2, 2, Color.WHITE, Color.BLACK, Color.rgb(100, 100, 100), Color.argb(128, 255, 0, 0));
        EightBitMonochromeImageEncoder encoder = new EightBitMonochromeImageEncoder();

        // red is 255 * 0.299 = 76, then halved by its own alpha 128 to 38
        assertArrayEquals(new byte[] {(byte) 255, 0, 100, 38}, encoder.convert(b, 0, 2));
        // From row 1, two rows: the row past the end stays black.
        assertArrayEquals(new byte[] {100, 38, 0, 0}, encoder.convert(b, 1, 2));
        // Global alpha 128 halves every value.
        assertArrayEquals(new byte[] {(byte) 128, 0, 50, 19}, encoder.convertWithAlpha(b, 128, false));
        // Mask 3,3,3,2 packed first pixel highest: 0b11111110.
        assertArrayEquals(new byte[] {(byte) 255, 0, 100, 38, (byte) 0xFE}, encoder.convertWithAlpha(b, 255, true));
    }

    /** PackBits: runs of 3+ become (1 - n, byte), the rest literals of at most 128 bytes after (n - 1). */
    @Test
    public void compressorWritesPackBits() {
        ImageCompressor compressor = new ImageCompressor(true);
        assertArrayEquals(new byte[] {-3, 5, 1, 1, 2, -2, 7},
                compressor.compress(new byte[] {5, 5, 5, 5, 1, 2, 7, 7, 7}));

        byte[] run = new byte[300];
        assertArrayEquals(new byte[] {-127, 0, -127, 0, -43, 0}, compressor.compress(run));

        byte[] noRuns = new byte[300];
        for (int i = 0; i < noRuns.length; i++) {
            noRuns[i] = (byte) i;
        }
        byte[] packed = compressor.compress(noRuns);
        assertEquals(300 + 3, packed.length);
        assertEquals(127, packed[0]);
        assertEquals(127, packed[129]);
        assertEquals(43, packed[258]);
        assertEquals((byte) 299, packed[302]);

        assertSame(noRuns, new ImageCompressor(false).compress(noRuns));
    }

    /** Blocks are blockHeight-row slices, blank past the end; the image data is block 0's. */
    @Test
    public void blockModeSlicesRows() {
        int[] rows = new int[2 * 5];
        for (int i = 0; i < rows.length; i++) {
            int y = 10 * (i / 2 + 1);
            rows[i] = Color.rgb(y, y, y);
        }
        MisiImage image = new MisiImage(bitmap(2, 5, rows));
        image.setBlockMode(2);

        assertEquals(2, image.getHeight());
        assertEquals(5, image.getRealHeight());
        int[] px = new int[4];
        image.getBlockImageData(1).getPixels(px, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[] {rows[4], rows[5], rows[6], rows[7]}, px);
        image.getBlockImageData(2).getPixels(px, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[] {rows[8], rows[9], 0, 0}, px);
        assertEquals(2, image.getBlockImageData(3).getHeight());

        byte[] block0 = new ImageCompressor(true).compress(new byte[] {10, 10, 20, 20});
        assertArrayEquals(block0, image.getImageData());
        assertArrayEquals(block0, image.getImageData(255));
    }
}
