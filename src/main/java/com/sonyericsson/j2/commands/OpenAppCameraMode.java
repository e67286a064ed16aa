/*
 * Packs four camera settings (JPEG quality, resolution, capture mode and movie frame rate) into
 * one big-endian int payload of command 206, and unpacks them again. Each setting occupies its own
 * bit field, so the constants below are field values, not masks. The building constructor checks
 * ranges before packing, while the parsing constructor masks whatever bits arrive.
 */
package com.sonyericsson.j2.commands;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppCameraMode extends Command {

    /**
     * Quality values fit the 2-bit field at bits 4 to 5.
     */
    public static final int JPEG_QUALITY_STANDARD = 0x01;
    public static final int JPEG_QUALITY_FINE = 0x02;
    public static final int JPEG_QUALITY_SUPERFINE = 0x03;

    /**
     * Resolution values fit the 3-bit field at bits 8 to 10.
     */
    public static final int JPEG_RESOLUTION_3M = 0x00;
    public static final int JPEG_RESOLUTION_SXGA = 0x01;
    public static final int JPEG_RESOLUTION_XGA = 0x02;
    public static final int JPEG_RESOLUTION_SVGA = 0x03;
    public static final int JPEG_RESOLUTION_VGA = 0x04;
    public static final int JPEG_RESOLUTION_HVGA = 0x05;
    public static final int JPEG_RESOLUTION_QVGA = 0x06;
    public static final int JPEG_RESOLUTION_QQVGA = 0x07;

    /**
     * Capture mode is the single bit 0.
     */
    public static final int CAPTURE_MODE_STILL = 0x00;
    public static final int CAPTURE_MODE_MOVIE = 0x01;

    /**
     * Frame rate values fit the 2-bit field at bits 12 to 13.
     */
    public static final int MOVIE_FPS_15 = 0x00;
    public static final int MOVIE_FPS_10 = 0x01;
    public static final int MOVIE_FPS_7_5 = 0x02;
    public static final int MOVIE_FPS_5 = 0x03;

    private final int jpegQuality;
    private final int resolution;
    private final int captureMode;
    private final int framePerSecond;

    /**
     * generates an open app camera mode command with the specified parameters.
     * 
     * @param jpegQuality can be: JPEG_QUALITY_STANDARD, JPEG_QUALITY_FINE, JPEG_QUALITY_SUPERFINE
     * @param resolution can be: JPEG_RESOLUTION_3M, JPEG_RESOLUTION_SXGA, JPEG_RESOLUTION_XGA,
     *            JPEG_RESOLUTION_SVGA, JPEG_RESOLUTION_VGA, JPEG_RESOLUTION_HVGA,
     *            JPEG_RESOLUTION_QVGA, JPEG_RESOLUTION_QQVGA
     * @param captureMode can be: CAPTURE_MODE_STILL, CAPTURE_MODE_MOVIE
     * @param framePerSecond sets the movie settings,
     *            can be MOVIE_FPS_15, MOVIE_FPS_10, MOVIE_FPS_7_5, MOVIE_FPS_5
     * @throws IllegalArgumentException if a passed parameter is outside its allowed range
     */
    public OpenAppCameraMode(int jpegQuality, int resolution, int captureMode, int framePerSecond) {
        super(206, 4);
        this.jpegQuality = jpegQuality;
        this.resolution = resolution;
        this.captureMode = captureMode;
        this.framePerSecond = framePerSecond;
        AhaLog.d("*** OpenAppCameraMode(%d,%d,%d,%d)", jpegQuality, resolution, captureMode,
                framePerSecond);
        // Each check throws IllegalArgumentException before any payload byte is written, though
        // the fields are already assigned and the values logged by then.
        if (jpegQuality < 0x00 || jpegQuality > 0x03) {
            throw new IllegalArgumentException("jpegQuality must have a value from 0 to 3");
        }
        if (resolution < 0x00 || resolution > 0x07) {
            throw new IllegalArgumentException("resolution must have a value from 0 to 7");
        }
        if (captureMode < 0x00 || captureMode > 0x01) {
            throw new IllegalArgumentException("captureMode must have a value from 0 to 1");
        }
        if (framePerSecond < 0x00 || framePerSecond > 0x03) {
            throw new IllegalArgumentException("framePerSecond must have a value from 0 to 3");
        }

        // For example, FINE (2), VGA (4), STILL (0) and MOVIE_FPS_10 (1) give 0x1000 | 0x400 |
        // 0x20 | 0 = 0x1420, which is sent as the bytes 00 00 14 20.
        int encodedValue = 0;
        encodedValue |= (framePerSecond & 0x03) << 12;
        encodedValue |= (resolution & 0x07) << 8;
        encodedValue |= (jpegQuality & 0x03) << 4;
        encodedValue |= (captureMode & 0x01);

        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putInt(encodedValue);
    }

    /**
     * generate an open app camera mode command from a given command byte array.
     * 
     * @param buffer the buffer to generate the command from
     */
    public OpenAppCameraMode(byte[] buffer) throws IOException {
        super(206, 4);
        final ByteBuffer bb = getByteBuffer(buffer, true);
        int decodedValue = bb.getInt();

        // Shifts and masks undo the packing, so 0x1420 yields fps 1, resolution 4, quality 2 and
        // mode 0. Bits outside the four fields are dropped.
        framePerSecond = (decodedValue >> 12) & 0x03;
        resolution = (decodedValue >> 8) & 0x07;
        jpegQuality = (decodedValue >> 4) & 0x03;
        captureMode = decodedValue & 0x01;
        AhaLog.d("*** OpenAppCameraMode(%d,%d,%d,%d)", jpegQuality, resolution, captureMode,
                framePerSecond);
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public int getResolution() {
        return resolution;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public int getFramePerSecond() {
        return framePerSecond;
    }

    @Override
    public String toString() {
        return super.toString("JPEG_QUALITY=%d, RESOLUTION=%d MODE=%d FPS=%d", jpegQuality,
                resolution, captureMode, framePerSecond);
    }

}
