package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Sets the interrupt screen mode of the glasses.
 *
 */
public class SettingInterruptScreen extends Command{
    /**
     * Read only by toString; the payload byte is set only by the byte constructor.
     */
    private int mode = 1;

    /**
     * Constructor
     */
    public SettingInterruptScreen() {
        // Declares the one-byte payload without writing it.
        super(117, 1);
    }
    /**
     * Constructor
     * @param displayMode Flag to set
     */
    public SettingInterruptScreen(final byte displayMode) {
        super(117, 1);
        mode = displayMode;
        ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.put(displayMode);
    }

    @Override
    public String toString() {
        return super.toString("InterruptScreenMode=%d ", this.mode);
    }
}
