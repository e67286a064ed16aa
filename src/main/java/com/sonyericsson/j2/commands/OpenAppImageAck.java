package com.sonyericsson.j2.commands;

/**
 * Acknowledge of an OpenAppImage from the glasses.
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: IMAGE_ACK
 * PAYLOAD:
 * No payload read
 */
public class OpenAppImageAck extends Command {
    /**
     * Constructs the acknowledge; as parsed, the received payload is ignored.
     */
    public OpenAppImageAck() {
        // Command 54 with no payload.
        super(54);
    }
}
