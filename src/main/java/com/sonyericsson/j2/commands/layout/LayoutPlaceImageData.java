/*
 * Builds a PLACE_IMAGEDATA payload from the object id (2 bytes), the image format (1 byte) and the
 * raw image bytes, so 100 image bytes give a length of 103.
 */
package com.sonyericsson.j2.commands.layout;

import java.nio.ByteBuffer;

/**
 * PLACE_IMAGEDATA CommandRequest (subsection)
 */

public class LayoutPlaceImageData extends LayoutSubCommand {
    int objId;
    int imageFormat;
    int imageType = 0;
    int transactionNum = -1;

    public LayoutPlaceImageData(int objId, int imgFormat, byte[] imageData) {
        super(LayoutSubCommand.PLACE_IMAGEDATA, 3 + imageData.length);

        this.objId = objId;
        this.imageFormat = imgFormat;

        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putShort((short) objId);
        bb.put((byte) imageFormat);
        bb.put(imageData);

        imageType = 0; // normal image
        transactionNum = -1; // no transaction
    }

    /**
     * The image type and transaction number are kept only for the getters and are not written into
     * the payload; they default to 0 and -1.
     */
    public void setImageTransaction(int imageType, int transactionNum) {
        this.imageType = imageType;
        this.transactionNum = transactionNum;
    }

    public int getImageType() {
        return imageType;
    }

    public int getTransactionNumber() {
        return transactionNum;
    }
}
