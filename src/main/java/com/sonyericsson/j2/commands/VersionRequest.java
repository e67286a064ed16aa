package com.sonyericsson.j2.commands;

/**
 * Asks the glasses for their firmware version; they answer with VersionResponse.
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: VersionReq
 * PAYLOAD:
 * No payload
 */
public class VersionRequest extends Command {
    /**
     * Constructs a version request ready to send.
     */
    public VersionRequest() {
        // Command 7 with no payload.
        super(7);
    }
}
