package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

/**
 * Protocol description: DATA_TYPE: TransportControlData COMMAND_ID:
 * VersionToApp PAYLOAD: - Version length is u16 - Version string
 *
 */
public class VersionResponse extends Command {
    private final String version;

    /**
     * @param version version string to send
     */
    public VersionResponse(final String version) {
        // The payload is the string bytes only; no length field is written here.
        super(8, version.length());
        this.version = version;
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        byteBuffer.put(version.getBytes(), 0, version.length());
    }

    /**
     * @param data received data; length at index 1, version string from index 3
     */
    public VersionResponse(final byte[] data) {
        super(8);
        // Reads from index 1, so the two bytes at 1 and 2 give the length big-endian: 0x00 0x05
        // means 5.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(data, 1, data.length - 1);
        this.length = byteBuffer.getShort();
        // The string starts at index 3, right after the length bytes.
        this.version = new String(data, 3, this.length);
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        return super.toString("Version: %s", this.version);
    }
}
