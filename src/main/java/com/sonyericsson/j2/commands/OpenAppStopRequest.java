package com.sonyericsson.j2.commands;

/**
 * Open application stop request from the glasses.
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: STOP_REQ
 * PAYLOAD:
 * No payload read
 */
public class OpenAppStopRequest extends Command {
    /**
     * Constructs the request; as parsed, the received payload is ignored.
     */
    public OpenAppStopRequest() {
        // Command 51 with no payload.
        super(51);
    }
}
