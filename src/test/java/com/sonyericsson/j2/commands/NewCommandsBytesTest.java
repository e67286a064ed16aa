/*
 * Checks the bytes that toByteArray gives for several commands: a one-byte id, a two-byte length,
 * then the payload. Commands with no payload come out as three bytes with a zero length, and the
 * Wi-Fi request test looks only at its 32-byte SSID field.
 */
package com.sonyericsson.j2.commands;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/** Command frames as the phone sends them: id, 16-bit length, payload. */
public class NewCommandsBytesTest {

    /**
     * Narrows each int to a byte, so values such as 0xFF can be written as they appear in the
     * protocol.
     */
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
        // A one-byte payload: length bytes 0 and 1, then the given state.
        assertArrayEquals(bytes(0x3D, 0, 1, 3), new OpenAppSetScreenstate(3).toByteArray());
    }

    @Test
    public void wifiConnectRequestCarriesTheWholeNonAsciiSsid() throws Exception {
        String ssid = "DIRECT-xy-Café";
        Inet4Address sta = (Inet4Address) InetAddress.getByName("192.168.49.2");
        Inet4Address mask = (Inet4Address) InetAddress.getByName("255.255.255.0");
        byte[] frame = new WifiConnectReq(ssid, "passphrase", "", null, sta, mask, null, null,
                (short) 6, 8000).toByteArray();
        // The SSID field (after id and length) holds every encoded byte, then zero padding.
        byte[] expected = Arrays.copyOf(ssid.getBytes(), 32);
        assertArrayEquals(expected, Arrays.copyOfRange(frame, 3, 3 + 32));
    }
}
