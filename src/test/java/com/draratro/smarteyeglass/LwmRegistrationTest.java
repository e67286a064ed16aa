package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.standin.ManagerStandIn;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.config.KeyPadConfig;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.config.SensorConfig;
import com.sonyericsson.j2.content.AeaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Registration of the host app with the manager app (a stand-in), and the extensions read back
 * from it. Robolectric has already created MisiAha, without a manager, when a test starts; each
 * test installs the manager and then starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.draratro.activityengine", "com.draratro.wifi"})
public class LwmRegistrationTest {

    // Used in the host app selection, as the expected package of the permission query and as the
    // API registration's hostAppPackageName.
    private static final String HOST = "com.draratro.smarteyeglass";

    private MisiAha app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric created this application, without a manager, before the test began.
        app = (MisiAha) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Granted at install on a device (targetSdk 22); the engine needs it for its Bluetooth
        // profile proxies.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
    }

    @Test
    public void firstStartRegistersHostAndBuildsEngine() {
        // The engine is taken before onCreate so the test can show onCreate built a new one.
        ManagerStandIn.install(app);
        AhaEngine engineWithoutManager = app.getAhaEngine();

        app.onCreate();

        assertEquals(MisiAha.REGISTED, app.getAHARegistStatus());
        assertNotNull(app.getAhaEngine());
        assertNotSame(engineWithoutManager, app.getAhaEngine());

        LwmAhaConfig config = app.getLwmConfig();
        // row() fails unless exactly one row matches, so a duplicate host app row fails the test
        // as surely as a missing one.
        ContentValues hostApp = row(Registration.HostApp.URI, "packageName = '" + HOST + "'");
        assertEquals(config.getHostAppConfig().usesControlApiVersion(),
                (int) hostApp.getAsInteger("controlApiVersion"));
        // The device row links to the host app through its _id; display, sensor and input rows
        // link to the device's _id in turn.
        ContentValues device = row(Registration.Device.URI,
                "hostAppId = " + hostApp.getAsLong("_id"));
        assertEquals(config.getDeviceConfig().getMarketingName(),
                device.getAsString("marketingName"));
        long deviceId = device.getAsLong("_id");
        ContentValues display = row(Registration.Display.URI, "deviceId = " + deviceId);
        assertEquals(config.getDisplayConfig().getDisplayWidth(),
                (int) display.getAsInteger("width"));
        assertEquals(config.getDisplayConfig().getDisplayHeight(),
                (int) display.getAsInteger("height"));
        // One row is expected for each configured sensor; only row()'s exactly-one check matters,
        // its values are not used.
        for (SensorConfig sensor : config.getSensorConfig().getSensors()) {
            row(Registration.Sensor.URI,
                    "deviceId = " + deviceId + " AND sensorId = " + sensor.getSensorId());
        }
        for (KeyPadConfig key : config.getInputConfig().getKeys()) {
            // The keypad is found by its type alone, then an input row must join that keypad's _id
            // to this device.
            ContentValues keyPad = row(Registration.KeyPad.URI, "type = '" + key.getType() + "'");
            row(Registration.Input.URI,
                    "deviceId = " + deviceId + " AND keyPadId = " + keyPad.getAsLong("_id"));
        }
    }

    @Test
    public void secondStartFindsHostRegistered() {
        ManagerStandIn.install(app);
        app.onCreate();
        // Rows that the registration writes again if it runs once more.
        resolver.delete(Registration.Device.URI, null, null);

        // The request still reports REGISTED while the device count stays 0 and the host app count
        // 1, so it found the host registered and did not write again.
        assertEquals(MisiAha.REGISTED, app.reqRegisterAHA());

        assertEquals(0, count(Registration.Device.URI));
        assertEquals(1, count(Registration.HostApp.URI));
    }

    @Test
    public void refusedHostAsksManagerForPermission() {
        ManagerStandIn manager = ManagerStandIn.install(app);
        manager.setHostPermitted(false);

        app.onCreate();
        // Both the status left by onCreate and a fresh request give NON_PERMIT.
        assertEquals(MisiAha.NON_PERMIT, app.getAHARegistStatus());
        assertEquals(MisiAha.NON_PERMIT, app.reqRegisterAHA());

        // The permission query is only seen once the main looper has run its queued work; exactly
        // one must be sent, naming HOST.
        ShadowLooper.idleMainLooper();
        List<Intent> queries = manager.getPermissionQueries();
        assertEquals(1, queries.size());
        assertEquals(HOST, queries.get(0).getStringExtra("package"));
    }

    @Test
    public void aeaProviderReadsExtensionsFromManager() {
        ManagerStandIn.install(app);
        app.onCreate();
        ContentValues version = new ContentValues();
        // A version row of 3 is written before the extensions the provider reads.
        version.put("version", 3);
        resolver.insert(Registration.Version.URI, version);
        // The notifier declares notification API version 1; the control extension declares 0 and
        // gets its control and widget APIs only through the API registration below.
        insertExtension("com.example.notifier", 1);
        long controlId = insertExtension("com.example.control", 0);
        ContentValues apiRegistration = new ContentValues();
        apiRegistration.put("extensionId", controlId);
        apiRegistration.put("hostAppPackageName", HOST);
        apiRegistration.put("controlApiVersion", 4);
        apiRegistration.put("widgetApiVersion", 3);
        // parseId takes the new row's id from the end of the returned URI, and the widget row
        // links to it.
        long apiRegistrationId = ContentUris.parseId(
                resolver.insert(Registration.ApiRegistration.URI, apiRegistration));
        ContentValues widget = new ContentValues();
        widget.put("apiRegistrationId", apiRegistrationId);
        widget.put("key", "control-widget");
        resolver.insert(Registration.WidgetRegistration.URI, widget);

        AeaProvider provider = app.getAhaEngine().getAeaProvider();
        // refresh() reads the rows inserted since the engine was built.
        provider.refresh();

        assertTrue(provider.getAea("com.example.notifier").usesNotificationApi());
        assertTrue(provider.getAea("com.example.control").usesControlApi());
        assertTrue(provider.getAea("com.example.control").usesWidgetApi());
        // The new widget extension is asked for its image under the key it registered.
        Intent refresh = null;
        // Every broadcast is scanned and the last matching one kept; null means none was sent to
        // the control extension.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.sonyericsson.extras.aef.widget.START_REFRESH_IMAGE_REQUEST".equals(
                    intent.getAction()) && "com.example.control".equals(intent.getPackage())) {
                refresh = intent;
            }
        }
        assertNotNull(refresh);
        assertEquals("control-widget", refresh.getStringExtra("key"));
    }

    // Inserts one extension row with its key formed as package plus ".key", e.g.
    // "com.example.control.key", and returns the new row's id.
    private long insertExtension(String packageName, int notificationApiVersion) {
        ContentValues values = new ContentValues();
        values.put("name", packageName);
        values.put("packageName", packageName);
        values.put("notificationApiVersion", notificationApiVersion);
        values.put("extension_key", packageName + ".key");
        return ContentUris.parseId(resolver.insert(Registration.Extension.URI, values));
    }

    /** The one row the selection finds; fails unless there is exactly one. */
    private ContentValues row(Uri uri, String selection) {
        // A null projection returns every column, all of which cursorRowToContentValues copies
        // into the values.
        Cursor c = resolver.query(uri, null, selection, null, null);
        try {
            assertEquals(uri + " where " + selection, 1, c.getCount());
            // Safe to move to the first row only because the count was just checked to be 1.
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        } finally {
            // The cursor is closed in finally so a failed count check does not leave it open.
            c.close();
        }
    }

    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            // Counts every row under the URI, with no selection.
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
