package com.sonyericsson.j2.commands;

/**
 * Sync Request command.
 */
public class SyncReq extends Command {
   /**
    * Constructs Sync Request Command
    */
    public SyncReq(){
       // Carries only the command ID 237; nothing is written into a payload.
       super(237);
    }
}
