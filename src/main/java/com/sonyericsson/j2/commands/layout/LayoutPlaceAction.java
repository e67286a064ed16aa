/*
 * Collects action blocks for a PLACE_ACTION subsection and writes them after the header in the
 * order they were added. The length field is kept equal to the blocks' total size.
 */
package com.sonyericsson.j2.commands.layout;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * PLACE_ACTION CommandRequest (subsection)
 */

public class LayoutPlaceAction extends LayoutSubCommand {
    protected List<byte[]> dataList;

    public LayoutPlaceAction() {
        super(LayoutSubCommand.PLACE_ACTION, 0);
        dataList = new ArrayList<byte[]>();
    }

    /**
     * Each block is four big-endian shorts (input state, event type, output state, action length)
     * followed by the action bytes, so 5 action bytes make a 13-byte block and add 13 to length.
     */
    public void addActionBlock(int inState, int eventType, int outState, byte[] actionData) {
        byte[] d = new byte[8 + actionData.length];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) inState);
        bb.putShort((short) eventType);
        bb.putShort((short) outState);
        bb.putShort((short) actionData.length);
        bb.put(actionData);
        dataList.add(d);
        length += d.length;
    }

    @Override
    public void writeToStream(OutputStream os) throws IOException {
        writeHeaderToStream(os);
        for (byte[] d : dataList) {
            os.write(d);
        }
    }

}
