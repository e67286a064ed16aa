package com.sonyericsson.j2.commands;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Frames of the commands added for issue 6: id, 16-bit length, payload. */
public class NewCommandsBytesTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void framesHaveTheProtocolIdsAndPayloads() {
        assertArrayEquals(bytes(0x01, 0, 0), new Ack().toByteArray());
        assertArrayEquals(bytes(0x07, 0, 0), new VersionRequest().toByteArray());
        assertArrayEquals(bytes(0xFF, 0, 0), new SyncResponse().toByteArray());
        assertArrayEquals(bytes(0x31, 0, 0), new OpenAppStartResponse().toByteArray());
        assertArrayEquals(bytes(0x33, 0, 0), new OpenAppStopRequest().toByteArray());
        assertArrayEquals(bytes(0x36, 0, 0), new OpenAppImageAck().toByteArray());
        assertArrayEquals(bytes(0x3D, 0, 1, 3), new OpenAppSetScreenstate(3).toByteArray());
    }
}
