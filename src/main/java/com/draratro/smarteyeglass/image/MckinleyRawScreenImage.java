package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.ControlImage;

/**
 * The whole 419x138 screen of a control extension. Each control image is drawn onto it at its
 * offset, over what the earlier ones left. getImageData gives the screen as uncompressed 8-bit
 * monochrome data (image format 0); getImageData(int) gives it compressed like a MisiImage (format
 * 1).
 */
public class MckinleyRawScreenImage implements AhaImage {

    private static final int SCREEN_WIDTH = 419;

    private static final int SCREEN_HEIGHT = 138;

    private final EightBitMonochromeImageEncoder imageEncoder = new EightBitMonochromeImageEncoder();

    private final ImageCompressor imageCompressor = new ImageCompressor(true);

    /**
     * ARGB_8888 holds every gray level exactly, so the encoder gives back the bytes drawn. The
     * screen starts black.
     */
    private final Bitmap screen = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);

    /**
     * Draws a control image onto the screen. Its data is 8-bit monochrome, one byte per pixel,
     * row by row, as the image factory encodes it. Data narrower than the image, as a smaller
     * picture sent without offsets gives the whole screen, is read at its own width from the top
     * left, and the rest of the image is black.
     *
     * @param controlImage
     *            The control image to draw
     */
    public void renderControlImage(ControlImage controlImage) {
        final byte[] data = controlImage.getImageData();
        final int w = controlImage.getWidth();
        final int h = controlImage.getHeight();
        final int dataWidth = Math.min(w, data.length / Math.max(h, 1));
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            final int y = i % w < dataWidth ? data[i / w * dataWidth + i % w] & 0xff : 0;
            pixels[i] = Color.rgb(y, y, y);
        }
        screen.setPixels(pixels, 0, w, controlImage.getXOffset(), controlImage.getYOffset(), w, h);
    }

    @Override
    public byte[] getImageData() {
        return imageEncoder.convert(screen, 0, SCREEN_HEIGHT);
    }

    @Override
    public byte[] getImageData(int alpha) {
        return imageCompressor.compress(imageEncoder.convertWithAlpha(screen, alpha, false));
    }

    @Override
    public int getWidth() {
        return SCREEN_WIDTH;
    }

    @Override
    public int getHeight() {
        return SCREEN_HEIGHT;
    }

    @Override
    public Bitmap getFullSizeBitmap() {
        return screen;
    }
}
