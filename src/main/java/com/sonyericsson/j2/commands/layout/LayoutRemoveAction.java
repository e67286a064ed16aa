/*
 * Builds a 4-byte REMOVE_ACTION payload of two big-endian shorts, the state and the event id.
 */
package com.sonyericsson.j2.commands.layout;

import java.nio.ByteBuffer;

/**
 * REMOVE_ACTION Command Request (subsection)
 */

public class LayoutRemoveAction extends LayoutSubCommand {
    public LayoutRemoveAction(int state, int eventId) {
        super(LayoutSubCommand.REMOVE_ACTION, 4);
        data = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(data, 0, 4);
        bb.putShort((short) state);
        bb.putShort((short) eventId);
    }
}
