/*
 * Encodes command 183 with a 6-byte payload: an image id byte, a reason byte, then a big-endian
 * int timestamp. Parsing reads the three fields back in that order.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppCameraCaptureDataDone extends Command {

    private int imageId;
    private int reason;
    private int timestamp;

    public OpenAppCameraCaptureDataDone(byte[] buffer) throws IOException {
        super(183);
        final ByteBuffer bb = getByteBuffer(buffer, true);
        // Both single bytes are masked to unsigned values from 0 to 255.
        imageId = bb.get() & 0xff;
        reason = bb.get() & 0xff;
        timestamp = bb.getInt();
    }

    public OpenAppCameraCaptureDataDone(int imageId, int reason,
            int timestamp) {
        super(183, 6);
        this.imageId = imageId;
        this.reason = reason;
        this.timestamp = timestamp;

        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) imageId);
        bb.put((byte) reason);
        bb.putInt(timestamp);
    }

    public int getImageId() {
        return imageId;
    }

    public int getReason() {
        return reason;
    }

    /**
     * The int widens to long with sign extension, so a timestamp with its top bit set comes back
     * negative.
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return super.toString("IMAGE_ID=%d, REASON=%d, TIMESTAMP=%d", imageId, reason,
                timestamp);
    }

}
