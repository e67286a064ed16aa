/*
 * Tests how the engine started by Boot.startApp reacts to the outside: registration rows written
 * through the content resolver, control start-request broadcasts, link connect and disconnect
 * calls, and the stack of controlling extensions. Tests write rows with insertExtension, then idle
 * the Robolectric main looper so that receivers, observers and delayed messages run before the
 * checks. Broadcasts and service stops are read back from the application's shadow.
 */
package com.sonyericsson.j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;

import com.draratro.smarteyeglass.MisiAha;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import start.Boot;

/**
 * The engine's links to the outside: extension broadcasts reaching the receivers it registers, the
 * service stop after the accessory link drops, and the manager's changes reaching the AEA list.
 * Each test starts the app again with the manager stand-in installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.draratro.activityengine", "com.draratro.wifi"})
public class AhaEnginePlumbingTest {

    private static final String CONTROL_PACKAGE = "com.example.control";
    private static final String CONTROL_KEY = "control-key";
    private static final String CONTROL_START = "com.sonyericsson.extras.aef.control.START";

    private MisiAha app;
    private ContentResolver resolver;
    private AhaEngine engine;

    @Before
    public void setUp() throws Exception {
        app = Boot.startApp();
        resolver = app.getContentResolver();
        engine = app.getAhaEngine();
    }

    @Test
    public void extensionBroadcastReachesOnlyTheReceiverOfAKnownExtension() {
        long extensionId = insertExtension(CONTROL_PACKAGE, 0, CONTROL_KEY);
        ContentValues apiRegistration = new ContentValues();
        apiRegistration.put("extensionId", extensionId);
        apiRegistration.put("hostAppPackageName", app.getPackageName());
        apiRegistration.put("controlApiVersion", 4);
        // Gives the extension a control API registration for this host app; refresh then makes the
        // provider read both rows before any broadcast is sent.
        resolver.insert(Registration.ApiRegistration.URI, apiRegistration);
        engine.getAeaProvider().refresh();

        // First a package the engine does not know, then the right package with the wrong key:
        // neither may produce a control START for the package.
        sendStartRequest("com.example.unknown", CONTROL_KEY);
        sendStartRequest(CONTROL_PACKAGE, "other-key");
        assertEquals(0, controlStartsSentTo(CONTROL_PACKAGE));

        sendStartRequest(CONTROL_PACKAGE, CONTROL_KEY);
        assertEquals(1, controlStartsSentTo(CONTROL_PACKAGE));
    }

    @Test
    public void serviceStopsSomeTimeAfterLinkDropsUnlessItComesBack() {
        ConnectionControllerHandler link = engine.getConnectionControllerHandler();
        link.onConnected();

        link.onDisconnected();
        // Thirty seconds after a drop the service is still running; the reconnect then keeps it
        // running through another 60 seconds.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStoppedService());
        link.onConnected();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStoppedService());

        link.onDisconnected();
        // Only a drop with no reconnect leads to a stop within 60 seconds, and the stop names
        // AhaService. Taken together, the checks put the delay above 30 and at most 60 seconds.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(AhaService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void extensionAddedInManagerReachesAeaList() {
        insertExtension("com.example.notifier", 1, "notifier-key");

        // Runs the change notification from the insert, so the AEA provider has picked up the new
        // row.
        ShadowLooper.idleMainLooper();

        assertNotNull(engine.getAeaProvider().getAea("com.example.notifier"));
    }

    @Test
    public void stoppingAnExtensionStartedTwiceHandsControlToTheOneBelow() {
        insertExtension("com.example.first", 1, "first-key");
        insertExtension("com.example.second", 1, "second-key");
        ShadowLooper.idleMainLooper();
        Aea first = engine.getAeaProvider().getAea("com.example.first");
        Aea second = engine.getAeaProvider().getAea("com.example.second");
        // The stack is a private field, so it is read by reflection.
        ControlLevelAeaStack stack = ReflectionHelpers.getField(engine, "mControlAeaStack");

        // first is started twice with second in between; after first is stopped, second must be
        // the controlling AEA, so no entry of first may stay in control.
        stack.startAea(first);
        stack.startAea(second);
        stack.startAea(first);
        stack.stopAea(first);

        assertSame(second, stack.getControllingAea().getAea());
    }

    private long insertExtension(String packageName, int notificationApiVersion, String key) {
        ContentValues values = new ContentValues();
        values.put("name", packageName);
        values.put("packageName", packageName);
        values.put("notificationApiVersion", notificationApiVersion);
        values.put("extension_key", key);
        // Returns the new row's id, parsed from the URI that the insert returns.
        return ContentUris.parseId(resolver.insert(Registration.Extension.URI, values));
    }

    private void sendStartRequest(String packageName, String key) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
        intent.putExtra("aea_package_name", packageName);
        intent.putExtra("extension_key", key);
        app.sendBroadcast(intent);
        // Idles the main looper so the receivers handle the broadcast before the caller counts.
        ShadowLooper.idleMainLooper();
    }

    private int controlStartsSentTo(String packageName) {
        int count = 0;
        // Counts every recorded broadcast that has the control START action and targets the
        // package, so a repeated start would count as 2.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (CONTROL_START.equals(intent.getAction())
                    && packageName.equals(intent.getPackage())) {
                count++;
            }
        }
        return count;
    }
}
