package com.sonyericsson.j2.commands;

/**
 * Wake the headset from tx standby mode.
 *
 * <pre>
 * Protocol description:
 * <i>from acc: Transport control data</i>
 * <i>COMMAND_ID: WakeOnWireless </i>
 * PAYLOAD:   no payload 
 * </pre>
 *
 *
 */
public class WakeOnWireless extends Command {

    /**
     * Constructs a wake request command.
     */
    public WakeOnWireless() {
        // An explicit zero-length payload.
        super(152, 0);
    }
}
