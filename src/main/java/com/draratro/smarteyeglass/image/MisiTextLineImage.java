/*
 * Wraps a bitmap as an AhaImage whose data is produced on demand. Each getImageData call encodes
 * the bitmap with the EightBitMonochromeImageEncoder and compresses the result, with nothing
 * cached, so the current pixels are re-encoded every time. Width and height are captured once, at
 * construction.
 */
package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;

import com.sonyericsson.j2.content.AhaImage;

public class MisiTextLineImage implements AhaImage {

    private final EightBitMonochromeImageEncoder imageEncoder = new EightBitMonochromeImageEncoder();

    private final ImageCompressor imageCompressor = new ImageCompressor(true);

    private final Bitmap bitmapImage;

    private final int width;

    private final int height;

    /**
     * Constructs a MisiTextLineImage object.
     *
     * @param bitmapImage
     *            The bitmap to wrap in MISI image
     */
    public MisiTextLineImage(Bitmap bitmapImage) {
        // The bitmap is held by reference, so later changes to it appear in the next getImageData
        // call.
        this.bitmapImage = bitmapImage;
        this.width = bitmapImage.getWidth();
        this.height = bitmapImage.getHeight();
    }

    @Override
    public byte[] getImageData() {
        final byte[] imageData = imageEncoder.convert(bitmapImage, 0, bitmapImage.getHeight());
        return imageCompressor.compress(imageData);
    }

    @Override
    public byte[] getImageData(int alpha) {
        // The alpha variant encodes through convertWithAlpha instead, then compresses the same
        // way.
        final byte[] imageData = imageEncoder.convertWithAlpha(bitmapImage, alpha, false);
        return imageCompressor.compress(imageData);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Bitmap getFullSizeBitmap() {
        return bitmapImage;
    }

}
