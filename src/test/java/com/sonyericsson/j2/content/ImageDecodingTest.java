package com.sonyericsson.j2.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.draratro.smarteyeglass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * PngDecoder on the two forms extensions give images in, encoded bytes and URIs, and ImageScaler
 * on what it is handed. The PNG bytes are written by the JVM's own encoder, so the decode is not
 * checked against itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecodingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodesPngBytesAndResourceUri() throws IOException {
        Bitmap fromBytes = PngDecoder.decodeBytes(png(3, 2));
        assertEquals(3, fromBytes.getWidth());
        assertEquals(2, fromBytes.getHeight());
        assertEquals(Color.RED, fromBytes.getPixel(0, 0));
        assertEquals(Color.BLUE, fromBytes.getPixel(2, 1));

        // A drawable-nodpi PNG of 76x40.
        Bitmap fromUri = PngDecoder.decodeUriString(context,
                "android.resource://com.draratro.smarteyeglass/" + R.drawable.battery_0_l);
        assertEquals(76, fromUri.getWidth());
        assertEquals(40, fromUri.getHeight());
    }

    @Test
    public void bytesWinOverUriAndUnreadableImagesGiveNull() throws IOException {
        PngDecoder decoder = new PngDecoder(context);
        String resourceUri = "android.resource://com.draratro.smarteyeglass/"
                + R.drawable.battery_0_l;

        assertEquals(3, decoder.decodeBytesOrUri(png(3, 2), resourceUri).getWidth());
        assertEquals(76, decoder.decodeBytesOrUri(null, resourceUri).getWidth());
        assertNull(decoder.decodeBytesOrUri(new byte[] {1, 2, 3}, resourceUri));
        // The extension that named the image is gone.
        assertNull(decoder.decodeBytesOrUri(null, "android.resource://com.example.gone/1"));
        assertNull(decoder.decodeBytesOrUri(null, null));
    }

    @Test
    public void scalerShrinksToFitKeepingAspectAndLeavesFittingImages() {
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap scaled = ImageScaler.scaleIfNecessary(wide, 52, 52);
        assertEquals(52, scaled.getWidth());
        assertEquals(26, scaled.getHeight());

        Bitmap small = Bitmap.createBitmap(40, 52, Bitmap.Config.ARGB_8888);
        assertSame(small, ImageScaler.scaleIfNecessary(small, 52, 52));
        // A failed decode is handed straight in.
        assertNull(ImageScaler.scaleIfNecessary(null, 52, 52));
    }

    /** A red PNG whose bottom right pixel is blue. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xFFFF0000);
            }
        }
        image.setRGB(width - 1, height - 1, 0xFF0000FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
