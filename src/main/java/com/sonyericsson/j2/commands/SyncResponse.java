package com.sonyericsson.j2.commands;

/**
 * Sync Response command, the answer to a sync request (command 254).
 */
public class SyncResponse extends Command {
    /**
     * Constructs the Sync Response
     */
    public SyncResponse() {
        // Command 255 with no payload.
        super(255);
    }
}
