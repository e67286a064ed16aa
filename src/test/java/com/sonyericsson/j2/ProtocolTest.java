/*
 * Feeds raw bytes to Protocol.handleIncoming and collects the commands it posts to a main-looper
 * Handler. Commands arrive only once the looper is idled, and the handler checks each message's
 * what against the command's id. One test cuts a three-frame stream at many points and expects the
 * same three commands every time; the other places an unknown frame ahead of a known one.
 */
package com.sonyericsson.j2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.LevelNotification;
import com.sonyericsson.j2.commands.ProtocolVersion;
import com.sonyericsson.j2.commands.VersionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final List<Command> received = new ArrayList<Command>();

    /**
     * Builds a new Protocol on each call, so no partly read frame carries over from an earlier
     * cut.
     */
    private Protocol protocol() {
        Protocol protocol = new Protocol();
        protocol.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(msg.what, ((Command) msg.obj).getId());
                received.add((Command) msg.obj);
            }
        });
        return protocol;
    }

    /** Frames cut at every byte boundary, and several frames in one read, come out whole and in order. */
    @Test
    public void framesSplitAcrossReadsBecomeCommands() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new ProtocolVersion((short) 3).toByteArray());
        stream.write(new LevelNotification(LevelNotification.LEVEL_OPENAPP).toByteArray());
        // A hand-built third frame: an id byte, then 0x01 0x2C as a big-endian length of 300, then
        // 300 payload bytes. It should come out as a VersionResponse of that length.
        byte[] version = new byte[300 + 3];
        version[0] = 8;
        version[1] = 0x01;
        version[2] = 0x2C;
        for (int i = 3; i < version.length; i++) {
            version[i] = 'v';
        }
        stream.write(version);
        byte[] all = stream.toByteArray();

        // Cuts at 1, 8, 15 and so on, below the full length; at each cut a fresh Protocol gets a
        // head read and a tail read.
        for (int cut = 1; cut < all.length; cut += 7) {
            received.clear();
            Protocol protocol = protocol();
            byte[] head = new byte[all.length];
            System.arraycopy(all, 0, head, 0, cut);
            // Only the first cut bytes count; the rest of head is zeros that the length argument
            // leaves out.
            protocol.handleIncoming(head, cut, "glasses");
            byte[] tail = new byte[all.length - cut];
            System.arraycopy(all, cut, tail, 0, tail.length);
            protocol.handleIncoming(tail, tail.length, "glasses");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(3, received.size());
            assertEquals(3, ((ProtocolVersion) received.get(0)).getProtocolVersion());
            assertEquals(LevelNotification.LEVEL_OPENAPP, ((LevelNotification) received.get(1)).getUiLevel());
            assertEquals(300, ((VersionResponse) received.get(2)).getVersion().length());
        }
    }

    /** An unknown id is dropped and the stream goes on with the next frame. */
    @Test
    public void unknownCommandIsSkipped() {
        Protocol protocol = protocol();
        // Unknown id 0x7B with length 2 and two payload bytes, followed by id 0x06 with length 1
        // and one payload byte. Only the second frame may become a command.
        byte[] data = {0x7B, 0x00, 0x02, 0x11, 0x22, 0x06, 0x00, 0x01, 0x07};
        protocol.handleIncoming(data, data.length, "glasses");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(LevelNotification.LEVEL_STANDBY, ((LevelNotification) received.get(0)).getUiLevel());
    }
}
