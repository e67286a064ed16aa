package com.sonyericsson.j2.commands;

/**
 * Request to set the headset into standby mode.
 * <p>
 *
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: ReqStandbyFromAcc
 * PAYLOAD:
 * No payload
 *
 *
 */
public class StandbyRequest extends Command {

    /**
     * Constructs a standby request command ready to send to the headset.
     */
    public StandbyRequest() {
        // An explicit zero-length payload; the request is carried by the command ID alone.
        super(245, 0);
    }
}
