package com.sonyericsson.j2.commands;

/**
 * Factory Reset Request.
 *
 * <pre>
 * Protocol description:
 * DATA_TYPE: TRANSPORT_CONTROL_DATA
 * COMMAND_ID: SETTINGS_FACTORY_RESET_REQ
 * PAYLOAD:
 * uint8
 * </pre>
 *
 *
 */
public class SettingsFactoryResetRequest extends Command {

    /**
     * Trigger factory reset.
     */
    public SettingsFactoryResetRequest() {
        // Declares a one-byte payload; no byte is set here.
        super(116, 1);
    }

}
