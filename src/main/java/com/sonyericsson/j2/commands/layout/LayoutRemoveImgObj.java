/*
 * Builds a REMOVE_IMGOBJ payload that holds only the object id, as a 2-byte big-endian value.
 */
package com.sonyericsson.j2.commands.layout;

import java.nio.ByteBuffer;

/**
 * REMOVE_IMGOBJ CommandRequest (subsection)
 */

public class LayoutRemoveImgObj extends LayoutSubCommand {
    public LayoutRemoveImgObj(int objId) {
        super(LayoutSubCommand.REMOVE_IMGOBJ, 2);
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.putShort((short) objId);
    }
}
