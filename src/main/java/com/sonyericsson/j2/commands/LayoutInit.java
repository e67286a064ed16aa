/*
 * Encodes and decodes command 224, whose payload holds x and y as big-endian 4-byte ints followed
 * by state as a 2-byte short. That makes 10 bytes, the same size the constructor passes to the
 * superclass.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutInit extends Command {

    int x;
    int y;
    int state;

    public LayoutInit(int x, int y, int state) {
        super(224, 10);
        this.x = x;
        this.y = y;
        this.state = state;
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.putInt(x);
        bb.putInt(y);
        bb.putShort((short) state);
    }

    public LayoutInit(byte[] buffer) {
        super(224, 10);
        ByteBuffer bb = getByteBuffer(buffer, true);
        x = bb.getInt();
        y = bb.getInt();
        // The state is read back as a signed short, so a value above 32767 that was written by the
        // other constructor comes back negative.
        state = bb.getShort();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return super.toString("X=%d, Y=%d, STATE=%d", x, y, state);
    }

}
