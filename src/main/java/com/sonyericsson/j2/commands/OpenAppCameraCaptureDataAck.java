/*
 * Acknowledges a captured image as command 241 with a single image id byte, which is read back as
 * an unsigned value from 0 to 255.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppCameraCaptureDataAck extends Command {

    int mImageId = 0;

    public OpenAppCameraCaptureDataAck(int imageId) {
        super(241, 1);
        mImageId = imageId;
        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) imageId);
    }

    public OpenAppCameraCaptureDataAck(byte[] buffer) throws IOException {
        super(241);

        final ByteBuffer bb = getByteBuffer(buffer, true);
        mImageId = bb.get() & 0xff;
    }

    public int getImageId() {
        return mImageId;
    }

    /**
     * Updates only the field; the payload byte written by the constructor keeps the old id.
     */
    public void setImageId(int imageId) {
        this.mImageId = imageId;
    }
}
