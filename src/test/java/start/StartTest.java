/*
 * Boots the app with a Glasses peer and checks the frame ids each way: the handshake order the
 * glasses send and expect, and that the app's layout init precedes its first place/remove command,
 * which the glasses acknowledge.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.glasses.standin.Glasses;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.commands.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start's path: the app started as its users start it, the glasses connect, the handshake
 * runs and the first layout command is acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class StartTest {

    @Test
    public void glassesConnectShakeHandsAndAcknowledgeTheFirstLayout() throws Exception {
        // Frame lines go to a stream that discards them.
        final Glasses glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));

        // Waits up to 20 s of real time, idling the main looper, until the glasses have sent their
        // first place/remove acknowledgement.
        assertTrue(glasses.runUntil(
                () -> glasses.toApp().contains(Command.COMMAND_PLACE_REMOVE_ACK), 20000));

        // The glasses open with ProtocolVersion, answer the settings request, then send
        // VersionResponse and LevelNotification together on the version request.
        assertEquals(Arrays.asList(Command.COMMAND_PROTOCOL_VERSION,
                Command.COMMAND_SETTINGS_RESPONSE, Command.COMMAND_VERSION_RESPONSE,
                Command.COMMAND_LEVEL_NOTIFICATION), glasses.toApp().subList(0, 4));
        List<Integer> fromApp = glasses.fromApp();
        assertEquals(Arrays.asList(Command.COMMAND_SETTINGS_REQUEST,
                Command.COMMAND_VERSION_REQUEST), fromApp.subList(0, 2));
        int layoutInit = fromApp.indexOf(Command.COMMAND_LAYOUT_INIT);
        // Index 0 is the settings request, so layout init must come later.
        assertTrue(layoutInit > 0);
        assertTrue(fromApp.indexOf(Command.COMMAND_PLACE_REMOVE_CMD) > layoutInit);
    }
}
