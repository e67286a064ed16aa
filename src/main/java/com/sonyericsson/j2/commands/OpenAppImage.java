package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Command to Display an image on the headset.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: PRINT_IMAGE
 * PAYLOAD:
 * JavaShort2 x;
 * JavaShort2 y;
 * JavaShort2 width;
 * JavaShort2 height;
 * JavaUint8* imageData;
 * </pre>
 */
public class OpenAppImage extends Command {
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    /**
     * @param x first pixel coordinate, left
     * @param y first pixel coordinate, upper
     * @param w width
     * @param h height
     * @param rgb565imageData formatted as RGB 5-6-5
     */
    public OpenAppImage(final int x, final int y, final int w, final int h, final byte[] rgb565imageData) {
        // The 8-byte header holds four shorts; the pixel bytes follow it unchanged.
        super(53, 8 + rgb565imageData.length);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        // Each value is cut to 16 bits, so 70000 is sent as 4464.
        byteBuffer.putShort((short)x);
        byteBuffer.putShort((short)y);
        byteBuffer.putShort((short)w);
        byteBuffer.putShort((short)h);
        // Pixel data starts right after the 8-byte header.
        System.arraycopy(rgb565imageData, 0, this.data, 8, rgb565imageData.length);
    }

    @Override
    public String toString() {
        return super.toString("X=%d, Y=%d, W=%d, H=%d", this.x, this.y, this.w, this.h);
    }
}
