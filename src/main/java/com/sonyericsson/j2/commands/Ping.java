package com.sonyericsson.j2.commands;

/**
 * Dummy ping command to test connection.
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: Ping
 * PAYLOAD:
 * No payload
 */
public class Ping extends Command {
    /**
     * Constructs a ping command from received data.
     *
     * @param data
     *            Received data from the Accessory, including data type byte.
     */
    public Ping(final byte[] data) {
        // The received bytes are ignored; a ping has no payload.
        super(5, 0);
    }

    /**
     * Constructs ping command ready to send.
     */
    public Ping() {
        // Builds a ping ready to send, with no payload written.
        super(5);
    }
}
