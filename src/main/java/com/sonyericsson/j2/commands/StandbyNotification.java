package com.sonyericsson.j2.commands;

/**
 * Standby Notification from the headset.
 *
 * <pre>
 * Protocol description:
 * DATA_TYPE: TRANSPORT_CONTROL_DATA
 * COMMAND_ID: STANDBY_NOTIF_TO_ACC
 * PAYLOAD:
 * u8 status:
 *      0 (NORMAL) = Headset is back to normal
 *      1 (STANDBY) = Headset is entering standby
 * </pre>
 *
 *
 */
public class StandbyNotification extends Command {
    /**
     * Used to signal normal mode
     */
    public static final int NORMAL = 0x00;
    /**
     * Used to signal standby mode
     */
    public static final int STANDBY = 0x01;

    /**
     * @param status NORMAL or STANDBY
     */
    public StandbyNotification(final int status) {
        // One-byte payload holding NORMAL or STANDBY.
        super(244, 1);
        this.data[0] = (byte)status;
    }

    /**
     *
     * @return status byte
     */
    public int getStatus() {
        // Masked so a byte above 127 reads as 0 to 255 rather than negative.
        return this.data[0] & 0xFF;
    }

    /**
     * @param data received data, status byte at index 3
     */
    public StandbyNotification(final byte[] data) {
        super(244, 1);
        // The status byte sits at index 3 of the received frame.
        this.data[0] = data[3];
    }

    @Override
    public String toString() {
        return super.toString("status: %d", this.data[0] & 0xFF);
    }
}
