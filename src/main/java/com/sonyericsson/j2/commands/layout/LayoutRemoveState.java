/*
 * Builds a REMOVE_STATE payload that holds only the state number, as a 2-byte big-endian value.
 */
package com.sonyericsson.j2.commands.layout;

import java.nio.ByteBuffer;

/**
 * Remove State Command Request (subsection)
 */

public class LayoutRemoveState extends LayoutSubCommand {
    public LayoutRemoveState(int state) {
        super(LayoutSubCommand.REMOVE_STATE, 2);
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putShort((short) state);
    }
}
