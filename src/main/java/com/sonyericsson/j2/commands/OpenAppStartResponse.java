package com.sonyericsson.j2.commands;

/**
 * Open application start response from the glasses.
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: START_RSP
 * PAYLOAD:
 * No payload read
 */
public class OpenAppStartResponse extends Command {
    /**
     * Constructs the response; as parsed, the received payload is ignored.
     */
    public OpenAppStartResponse() {
        // Command 49 with no payload.
        super(49);
    }
}
