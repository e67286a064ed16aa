/*
 * Sends command 184, whose one-byte payload holds the image id's low 8 bits, so 300 becomes 44.
 */
package com.sonyericsson.j2.commands;

public class OpenAppCameraCaptureDataCancel extends Command {

    int imageId;

    public OpenAppCameraCaptureDataCancel(int imageId) {
        super(184, 1);
        data[0] = (byte) imageId;
        this.imageId = imageId;
    }

    @Override
    public String toString() {
        return super.toString("IMAGE_ID=%d", imageId);
    }

}
