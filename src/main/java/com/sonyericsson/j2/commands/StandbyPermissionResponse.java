package com.sonyericsson.j2.commands;

/**
 * Permission to set the headset into standby mode.
 * <p>
 *
 * Protocol description:
 * DATA_TYPE: Transport control data
 * COMMAND_ID: StbyPermFromApp
 * PAYLOAD:
 * u8 status:
 * 0 (DISABLED) = permission denied
 * 1 (ENABLED) = permission granted
 *
 *
 */
public class StandbyPermissionResponse extends Command {
    /**
     * Used to signal standby permission is denied
     */
    public static final int DISABLED = 0x00;
    /**
     * Used to signal standby permission is granted
     */
    public static final int ENABLED = 0x01;

    /**
     * @param status DISABLED or ENABLED
     */
    public StandbyPermissionResponse(final int status) {
        // One-byte payload holding DISABLED or ENABLED.
        super(243, 1);
        this.data[0] = (byte)status;
    }

    /**
     * @return permission from app
     */
    public int getStatus() {
        // Masked so the byte reads as 0 to 255.
        return this.data[0] & 0xFF;
    }

    /**
     * @param data received data, status byte at index 3
     */
    public StandbyPermissionResponse(final byte[] data) {
        super(243, 1);
        // The status byte sits at index 3 of the received frame.
        this.data[0] = data[3];
    }

    @Override
    public String toString() {
        return super.toString("status: %d", this.data[0] & 0xFF);
    }
}
