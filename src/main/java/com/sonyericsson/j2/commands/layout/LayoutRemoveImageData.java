/*
 * Builds a REMOVE_IMAGEDATA payload that holds only the object id, as a 2-byte big-endian value.
 */
package com.sonyericsson.j2.commands.layout;

import java.nio.ByteBuffer;

/**
 * Remove ImageData Command Request (subsection)
 */
public class LayoutRemoveImageData extends LayoutSubCommand {

    int objId;
    public LayoutRemoveImageData(int objId) {
        super(LayoutSubCommand.REMOVE_IMAGEDATA, 2);
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length); 
        bb.putShort((short) objId);
    }
}
