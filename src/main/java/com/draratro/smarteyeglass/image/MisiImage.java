package com.draratro.smarteyeglass.image;

import android.graphics.Bitmap;

import com.sonyericsson.j2.content.AhaImage;

/**
 * MISI image: a bitmap sent to the accessory as compressed 8-bit monochrome data. In block mode
 * the image stands for its first block of rows, and the scrolling screens fetch the later blocks
 * one by one.
 */
public class MisiImage implements AhaImage {

    /**
     * Each image keeps its own encoder and compressor.
     */
    private final EightBitMonochromeImageEncoder imageEncoder = new EightBitMonochromeImageEncoder();

    private final ImageCompressor imageCompressor = new ImageCompressor(true);

    private final Bitmap bitmapImage;

    private final int width;

    private final int height;

    /**
     * Height of one block, or -1 when the image is not in block mode.
     */
    private int blockHeight = -1;

    /**
     * Constructs a MisiImage object of the bitmap's size.
     *
     * @param bitmapImage
     *            The bitmap to wrap in MISI image
     */
    public MisiImage(Bitmap bitmapImage) {
        this(bitmapImage, bitmapImage.getWidth(), bitmapImage.getHeight());
    }

    /**
     * Constructs a MisiImage object of the given size. A bitmap of another size is scaled to it
     * when the image data is made.
     *
     * @param bitmapImage
     *            The bitmap to wrap in MISI image
     * @param width
     *            The width of the image on the accessory
     * @param height
     *            The height of the image on the accessory
     */
    public MisiImage(Bitmap bitmapImage, int width, int height) {
        this.bitmapImage = bitmapImage;
        this.width = width;
        this.height = height;
    }

    /**
     * Splits the image into blocks of blockHeight rows. From then on the image data, the width and
     * the height are those of block 0.
     *
     * @param blockHeight
     *            The height of one block
     */
    public void setBlockMode(int blockHeight) {
        this.blockHeight = blockHeight;
    }

    /**
     * @return the block height, or -1 when not in block mode
     */
    public int getBlockHeight() {
        return blockHeight;
    }

    /**
     * @return the height of the whole image, whether or not in block mode
     */
    public int getRealHeight() {
        return height;
    }

    /**
     * Returns block index, rows index * blockHeight to (index + 1) * blockHeight - 1, as a new
     * bitmap of blockHeight rows. Rows past the end of the image stay blank, so the block after
     * the last is all blank.
     *
     * @param index
     *            The block number, 0 for the first
     * @return the block bitmap
     */
    public Bitmap getBlockImageData(int index) {
        final Bitmap source = getSizedBitmap();
        final int top = index * blockHeight;
        final int rows = Math.max(0, Math.min(blockHeight, height - top));
        final Bitmap block = Bitmap.createBitmap(width, blockHeight, source.getConfig());
        if (rows > 0) {
            final int[] pixels = new int[width * rows];
            source.getPixels(pixels, 0, width, 0, top, width, rows);
            block.setPixels(pixels, 0, width, 0, 0, width, rows);
        }
        return block;
    }

    @Override
    public byte[] getImageData() {
        // Encodes and compresses again on every call. Nothing is cached.
        final byte[] imageData = imageEncoder.convert(getSizedBitmap(), 0, getHeight());
        return imageCompressor.compress(imageData);
    }

    @Override
    public byte[] getImageData(int alpha) {
        final Bitmap source = (blockHeight == -1) ? getSizedBitmap() : getBlockImageData(0);
        final byte[] imageData = imageEncoder.convertWithAlpha(source, alpha, false);
        return imageCompressor.compress(imageData);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return (blockHeight == -1) ? height : blockHeight;
    }

    @Override
    public Bitmap getFullSizeBitmap() {
        // The wrapped bitmap itself, unscaled and whole even in block mode.
        return bitmapImage;
    }

    /**
     * @return the wrapped bitmap, scaled to the image size if it differs
     */
    private Bitmap getSizedBitmap() {
        if (bitmapImage.getWidth() == width && bitmapImage.getHeight() == height) {
            return bitmapImage;
        }
        return Bitmap.createScaledBitmap(bitmapImage, width, height, true);
    }
}
