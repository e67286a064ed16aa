package com.sonyericsson.j2.commands;

/**
 * Sets the screen state of the open application on the glasses.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: SET_SCREENSTATE
 * PAYLOAD:
 * JavaUint8 state
 * </pre>
 */
public class OpenAppSetScreenstate extends Command {
    /**
     * @param state Screen state; truncated to 8 bits.
     */
    public OpenAppSetScreenstate(final int state) {
        // One-byte payload holding only the state.
        super(61, 1);
        this.data[0] = (byte)state;
    }

    @Override
    public String toString() {
        return super.toString("state=%d", this.data[0] & 0xFF);
    }
}
