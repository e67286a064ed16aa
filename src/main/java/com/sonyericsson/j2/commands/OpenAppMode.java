package com.sonyericsson.j2.commands;

/**
 * Sets the mode of the app.
 * <p>
 *
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: APP_MODE
 * PAYLOAD:
 * u8 mode
 *
 *
 */
public class OpenAppMode extends Command {

    private final int mode;

    /**
     * @param mode app mode
     */
    public OpenAppMode(final int mode) {
        // One-byte payload.
        super(195, 1);
        this.mode = mode;
        // Only the low 8 bits are sent, so 257 goes out as 1.
        this.data[0] = (byte)(mode & 0xff);
    }

    @Override
    public String toString() {
        return super.toString("MODE=%d", this.mode);
    }
}
