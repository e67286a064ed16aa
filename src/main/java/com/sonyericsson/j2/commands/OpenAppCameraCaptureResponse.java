/*
 * Encodes command 181 with a 10-byte payload: status and image id as single bytes, then image size
 * and timestamp as big-endian ints. Parsing reads the fields back in that same order.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppCameraCaptureResponse extends Command {

    private final int status;
    private final int imageId;
    private final int imageSize;
    private final int timeStamp;

    public OpenAppCameraCaptureResponse(byte[] buffer) throws IOException {
        super(181);
        final ByteBuffer bb = getByteBuffer(buffer, true);
        // Status and image id are masked to unsigned bytes, so a built value above 255 comes back
        // as only its low 8 bits.
        status = bb.get() & 0xff;
        imageId = bb.get() & 0xff;
        imageSize = bb.getInt();
        timeStamp = bb.getInt();
    }

    public OpenAppCameraCaptureResponse(int status, int imageId, int imageSize, int timeStamp) {
        // 10 is 1 + 1 + 4 + 4 bytes for the four fields.
        super(181, 10);
        this.status = status;
        this.imageId = imageId;
        this.imageSize = imageSize;
        this.timeStamp = timeStamp;

        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) status);
        bb.put((byte) imageId);
        bb.putInt(imageSize);
        bb.putInt(this.timeStamp);
    }

    public int getStatus() {
        return status;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return super.toString("STATUS=%d, IMAGE_ID=%d, IMAGE_SIZE=%d, TIME_STAMP=%d", status,
                imageId, imageSize, timeStamp);
    }

}
