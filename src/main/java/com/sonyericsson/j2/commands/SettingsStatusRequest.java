package com.sonyericsson.j2.commands;

/**
 * Status Request.
 *
 * <pre>
 * Protocol description:
 * DATA_TYPE: TRANSPORT_CONTROL_DATA
 * COMMAND_ID: SETTINGS_STATUS_REQ
 * No payload
 * </pre>
 *
 *
 */
public class SettingsStatusRequest extends Command {
    /**
     * Constructs a status request command.
     */
    public SettingsStatusRequest() {
        // Carries only the command ID; no payload is written.
        super(113);
    }
}
