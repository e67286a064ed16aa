/*
 * Collects 10-byte state records for a PLACE_STATE subsection and writes them after the header;
 * addState returns this so calls can be chained.
 */
package com.sonyericsson.j2.commands.layout;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * PLACE_STATE CommandRequest (subsection)
 */
public class LayoutPlaceState extends LayoutSubCommand {
    public static final int OPTION_LOOP = 0x01;
    public static final int OPTION_BOTTOM_SCROLL_BAR = 0x02;
    public static final int CMD_SIZE = 10; // 10 bytes

    List<byte[]> stateList;

    public LayoutPlaceState() {
        super(LayoutSubCommand.PLACE_STATE, 0);
        stateList = new ArrayList<byte[]>();
    }

    /**
     * Each record is five big-endian shorts: state, initial, minimum and maximum jog position, and
     * option flags such as OPTION_LOOP or OPTION_BOTTOM_SCROLL_BAR.
     */
    public LayoutPlaceState addState(int state, int initJogPos, int minJogPos, int maxJogPos, int option) {
        byte[] d = new byte[CMD_SIZE];
        ByteBuffer bb = ByteBuffer.wrap(d);
        bb.putShort((short) state);
        bb.putShort((short) initJogPos);
        bb.putShort((short) minJogPos);
        bb.putShort((short) maxJogPos);
        bb.putShort((short) option);

        stateList.add(d);
        return this;
    }

    @Override
    public void writeToStream(OutputStream os) throws IOException {
        // addState does not update length, so it must be recomputed here before the header is
        // written. Three states give a length of 30 and 33 bytes written in all.
        length = stateList.size() * CMD_SIZE;
        writeHeaderToStream(os);
        for (byte[] d : stateList) {
            os.write(d);
        }
    }
}
