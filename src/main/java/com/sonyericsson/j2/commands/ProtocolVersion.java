package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Protocol description: DATA_TYPE: Transport control data COMMAND_ID: Protocol
 * version PAYLOAD: sint16: Protocol version
 *
 */

public class ProtocolVersion extends Command {
    private final int protocolVersion;

    /**
     * Constructs protocol version command from received data.
     *
     * @param data
     *            Received data from the Accessory, where the first byte is the command
     */
    public ProtocolVersion(final byte[] data) throws IOException {
        super(10);
        final ByteBuffer byteBuffer = getByteBuffer(data, true);
        // The version is a signed 16-bit value widened to int.
        this.protocolVersion = byteBuffer.getShort();
    }

    /**
     * Constructs protocol version command ready to send.
     */
    public ProtocolVersion(final short protocolVersion) {
        // Two-byte payload holding the version.
        super(10, 2);
        final ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, 0, this.data.length);
        this.protocolVersion = protocolVersion;
        // Written big-endian, the ByteBuffer default.
        byteBuffer.putShort(protocolVersion);
    }

    /**
     * @return the protocol version received from the accessory
     */
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    @Override
    public String toString() {
        return super.toString("Supported protocol version by accessory: %s", this.protocolVersion);
    }
}
