package com.sonyericsson.j2.commands;

/**
 * Permission request to set the headset into standby mode.
 * <p>
 *
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: StbyPermReqFromApp
 * PAYLOAD:
 * No payload
 *
 *
 */
public class StandbyPermissionRequest extends Command {

    /**
     * Constructs a request for standby permission command ready to send to the headset.
     */
    public StandbyPermissionRequest() {
        // An explicit zero-length payload.
        super(242, 0);
    }
}
