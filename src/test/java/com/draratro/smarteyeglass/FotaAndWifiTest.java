package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.extension.SettingWidgetAea;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.content.Aea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import start.Boot;

/**
 * The two jobs the wearer starts on the glasses that run between the app and the glasses: the
 * glasses' firmware update and the switch of the data path to Wi-Fi, with the app started as the
 * start does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class FotaAndWifiTest {

    /** The glasses stand-in's lines: one for each frame either way. */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    private MisiAha app;
    private Glasses glasses;

    /** The start, then the widget cards drawn on the glasses. */
    @Before
    public void startAppAndConnectGlasses() throws Exception {
        glasses = Boot.launch(new PrintStream(lines, true));
        app = (MisiAha) RuntimeEnvironment.getApplication();
        assertTrue(glasses.runUntil(() -> {
            List<String> layouts = lines("app> E7 ");
            return !layouts.isEmpty() && layouts.get(layouts.size() - 1).contains("=state,");
        }, 20000));
        settle();
    }

    @Test
    public void updateFromTheSettingsServesEveryBlockAndEndsWithTheNewVersion() throws Exception {
        List<String> widgets = new ArrayList<String>();
        for (Aea aea : app.getAhaEngine().getAeaProvider().getAppList()) {
            widgets.add(aea.getPackageName());
        }

        // Jog to the settings card and open it; Device is its first entry, then its update item.
        for (int i = widgets.indexOf(SettingWidgetAea.PACKAGE_NAME); i > 0; i--) {
            wear("next");
        }
        wear("tap");
        wear("tap");
        wear("tap");

        assertTrue(glasses.runUntil(() -> lines("app> 82 ").size() == 2, 20000));
        assertEquals(" startBlock=0", field(lines("app> 82 ").get(0), " startBlock="));
        int requests = Collections.frequency(glasses.toApp(), Command.COMMAND_FOTA_IMAGE_REQ);
        assertTrue(requests > 0);
        assertEquals(requests,
                Collections.frequency(glasses.fromApp(), Command.COMMAND_FOTA_IMAGE_RES));
        List<String> statuses = lines("glasses> 81 ");
        assertEquals(" version=01.000.00000000",
                field(statuses.get(statuses.size() - 1), " version="));
        // The app finds the glasses up to date.
        assertEquals(" startBlock=-1", field(lines("app> 82 ").get(1), " startBlock="));
    }

    @Test
    public void cameraKeySwitchesTheDataPathToWifi() throws Exception {
        // The app sends the glasses the group owner's address, read from a network interface of
        // this machine with an IPv4 address other than loopback.
        ConnectionControllerHandler connection =
                app.getAhaEngine().getConnectionControllerHandler();

        wear("camera");

        assertTrue(glasses.runUntil(() -> !lines("app (wifi)> ").isEmpty(), 20000));
        assertEquals(ConnectionControllerHandler.ConnectionPath.WIFI,
                connection.getConnectionPath());
        assertTrue(connection.isWifiConnected());
    }

    /** The wearer's line, then the time for the app to answer it. */
    private void wear(String line) throws InterruptedException {
        glasses.input(line);
        settle();
    }

    /** Runs until the app has sent nothing for a second. */
    private void settle() throws InterruptedException {
        int[] seen = {-1};
        long[] since = {0};
        glasses.runUntil(() -> {
            int frames = glasses.fromApp().size();
            if (frames != seen[0]) {
                seen[0] = frames;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        }, 10000);
    }

    private List<String> lines(String start) {
        List<String> found = new ArrayList<String>();
        for (String line : lines.toString().split("\n")) {
            if (line.startsWith(start)) {
                found.add(line);
            }
        }
        return found;
    }

    /** The field from its name to the next space. */
    private static String field(String line, String name) {
        int start = line.indexOf(name);
        int end = line.indexOf(' ', start + name.length());
        return line.substring(start, end < 0 ? line.length() : end);
    }
}
