package com.sonyericsson.j2.commands;

/**
 * Sync Acknowledge command. This command is passed to the glasses as the acknowledge for SyncReq
 */
public class SyncAck extends Command {
    /**
     * Constructs the Sync Acknowledge
     */
    public SyncAck(){
        // Answers SyncReq, command 237, with command 238 and no payload.
        super(238);
    }
}
