/*
 * Carries one UI level byte as command 6. It is either read from index 3 of a received buffer or
 * written from an int such as LEVEL_OPENAPP (3) or LEVEL_STANDBY (7).
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LevelNotification extends Command {

    public static final int LEVEL_OPENAPP = 0x03;
    public static final int LEVEL_STANDBY = 0x07;

    private final int uiLevel;

    public LevelNotification(byte[] buffer) {
        super(6);
        // The byte is sign-extended, so values from 0x80 up become negative.
        uiLevel = buffer[3];
    }

    public LevelNotification(int uiLevel) {
        super(6, 1);
        this.uiLevel = uiLevel;
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) uiLevel);
    }

    public int getUiLevel() {
        return uiLevel;
    }

    @Override
    public String toString() {
        return super.toString("LEVEL=%d", uiLevel);
    }
}
