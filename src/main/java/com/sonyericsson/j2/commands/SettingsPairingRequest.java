package com.sonyericsson.j2.commands;

/**
 * Pairing Request.
 *
 * <pre>
 * Protocol description:
 * DATA_TYPE: TRANSPORT_CONTROL_DATA
 * COMMAND_ID: SETTINGS_PAIRING_REQ
 * </pre>
 *
 *
 */
public class SettingsPairingRequest extends Command {
    /**
     * Constructs a pairing request command.
     */
    public SettingsPairingRequest() {
        // Carries only the command ID; no payload is written.
        super(115);
    }
}
