/*
 * Carries the headset status byte and two 6-byte addresses. The no-argument constructor builds an
 * all-zero 13-byte payload with matching zero strings; the other parses received data into the
 * status and two colon-separated hex strings.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Status Response.
 *
 * <pre>
 * Protocol description:
 * DATA_TYPE: TRANSPORT_CONTROL_DATA
 * COMMAND_ID: SETTINGS_STATUS_RESP
 * PAYLOAD:
 * uint8 status;
 * uint8[6] bt_address
 * uint8[6] wifi_mac_address
 * </pre>
 *
 *
 */
public class SettingsStatusResponse extends Command {
    private final int status;
    private final String btAddress;
    private final String wifiMACAddress;

    /**
     * Constructs a status response command ready to send.
     */
    public SettingsStatusResponse() {
        super(114, 13);
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        // Layout is 1 status byte plus two 6-byte addresses, giving the 13 bytes sized above.
        byteBuffer.put((byte)0); // Status
        byte [] dummyData = {0, 0, 0, 0, 0, 0};
        byteBuffer.put(dummyData);
        byteBuffer.put(dummyData);
        this.status = 0;
        this.wifiMACAddress = "00:00:00:00:00:00";
        this.btAddress = "00:00:00:00:00:00";
    }

    /**
     * Constructs a status response command from received data.
     *
     * @param data Byte array.
     */
    public SettingsStatusResponse(final byte[] data) {
        super(114);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        // The byte is sign-extended, so a status of 0xFF is stored as -1.
        this.status = byteBuffer.get();
        final byte[] address = new byte[6];
        byteBuffer.get(address);
        // The address array is reused, so each address must be converted before the next get
        // overwrites it.
        this.btAddress = convert(address);
        byteBuffer.get(address);
        this.wifiMACAddress = convert(address);

    }

    public int getStatus() {
        return this.status;
    }

    public String getBtAddress() {
        return this.btAddress;
    }

    public String getWifiMACAddress() {
        return this.wifiMACAddress;
    }

    private String convert(final byte [] bytes) {
        final StringBuffer sb = new StringBuffer();
        for(byte b : bytes){
            sb.append(String.format(":%02x", b));
        }
        // Every byte adds a leading colon, so the first one is dropped: bytes 0x00 0x1A 0x2B give
        // "00:1a:2b"; this needs a non-empty array.
        sb.deleteCharAt(0);
        return sb.toString();
    }

    @Override
    public String toString() {
        return super.toString("status:%d, bt:%s, wifi:%s", this.status, this.btAddress, this.wifiMACAddress);
    }
}
