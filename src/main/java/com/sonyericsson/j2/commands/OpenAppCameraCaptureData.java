/*
 * Carries one packet of captured image data as command 182: a 1-byte image id, a 2-byte packet
 * number, then the packet bytes. Parsing reads both numbers as unsigned values and copies the
 * remaining bytes, while building writes the same layout.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenAppCameraCaptureData extends Command {

    private int imageId;
    private int packetNumber;
    private byte[] packetData;
    private int packetSize;

    public OpenAppCameraCaptureData(byte[] buffer) throws IOException {
        super(182);

        final ByteBuffer bb = getByteBuffer(buffer, true);
        imageId = bb.get() & 0xff;
        packetNumber = bb.getShort() & 0xffff;
        // The packet size is whatever remains after the three header bytes, and the copy starts at
        // the fixed raw-array offset 6.
        packetSize = bb.remaining();
        packetData = new byte[packetSize];
        System.arraycopy(buffer, 6, packetData, 0, packetSize);

    }

    public OpenAppCameraCaptureData(int imageId, int packetNumber, int packetSize,
            byte[] pictureData) {
        // The size adds 3 bytes for the image id byte and the packet number short.
        super(182, (packetSize + 3));
        this.imageId = imageId;
        this.packetNumber = packetNumber;
        this.packetSize = packetSize;

        final ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
        bb.put((byte) imageId);
        bb.putShort((short) packetNumber);
        // packetData stays null for built commands, whose bytes exist only in the payload.
        bb.put(pictureData);
    }

    public int getImageId() {
        return imageId;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public byte[] getPacketData() {
        return packetData;
    }

    @Override
    public String toString() {
        return super.toString("IMAGE_ID=%d, PACKET_NUMBER=%d, packet size=%d", imageId,
                packetNumber, packetSize);
    }

}
