package com.sonyericsson.j2.commands;

/**
 * Acknowledge command, sent both ways.
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: Ack
 * PAYLOAD:
 * No payload
 */
public class Ack extends Command {
    /**
     * Constructs an acknowledge, ready to send or as parsed; the received payload is ignored.
     */
    public Ack() {
        // Command 1 with no payload.
        super(1);
    }
}
