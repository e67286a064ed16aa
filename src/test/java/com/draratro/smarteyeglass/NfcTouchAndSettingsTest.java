package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.draratro.glasses.standin.Glasses;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaService;
import com.sonyericsson.j2.connection.BluetoothConnectionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import start.Boot;

/**
 * A touch of the glasses' NFC tag pairs and connects them, and ends its run when the platform
 * refuses the headset connect, a setting
 * changed on the glasses with a value above 127 is stored, and an extension's query for the
 * auto display off time is answered under its dotted action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class NfcTouchAndSettingsTest {

    private static final String ADDRESS = Boot.GLASSES_ADDRESS;

    private final MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();

    @Test
    public void nfcTouchPairsTheGlassesHeadsetAndConnectsToTheTouchedAddress() throws Exception {
        // As start.Boot does, up to the manager's launch.
        Boot.startApp();
        // The phone's headset profile, and the glasses, which accept bonding.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setCreatedBond(true);

        // The tag: the out-of-band data length, the address last byte first, then the name.
        byte[] name = "SmartEyeglass".getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[10 + name.length];
        payload[0] = (byte) payload.length;
        String[] bytes = ADDRESS.split(":");
        for (int i = 0; i < 6; i++) {
            payload[7 - i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        payload[8] = (byte) (1 + name.length);
        payload[9] = 0x09;
        System.arraycopy(name, 0, payload, 10, name.length);
        NdefMessage tag = new NdefMessage(
                NdefRecord.createMime("application/x-sony-glasses-bt", payload));
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, LaunchActivity.class)
                        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}))
                .create();
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getBooleanExtra("com.draratro.smarteyeglass.NFC_Touch", false));
        assertEquals(ADDRESS, service.getStringExtra("Address"));

        // The pairing helper takes the headset proxy, finds the glasses neither connected nor
        // bonded (after its 5 s wait) and bonds them.
        Robolectric.buildService(AhaService.class, service).create().startCommand(0, 1);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(headset.getConnectedDevices().isEmpty());

        // The platform reports the bond; the helper then connects the headset profile.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(device), headset.getConnectedDevices());

        // The link to the glasses is dialled to the touched address, as for any address.
        BluetoothConnectionController bt =
                app.getAhaEngine().getConnectionControllerHandler().getBtController();
        long end = System.currentTimeMillis() + 5000;
        while (!bt.isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertNotNull(bt.getBluetoothDevice());
        assertEquals(ADDRESS, bt.getBluetoothDevice().getAddress());
        assertTrue(app.getAhaEngine().getAccessoryState().isConnected());
    }

    @Test
    @Config(shadows = RefusingHeadset.class)
    public void nfcTouchEndsThePairingWhenTheHeadsetConnectIsRefused() throws Exception {
        Boot.startApp();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET,
                Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));

        // A touch of the bonded glasses, as LaunchActivity passes it on.
        Robolectric.buildService(AhaService.class, new Intent(app, AhaService.class)
                .putExtra("Address", ADDRESS)
                .putExtra("com.draratro.smarteyeglass.NFC_Touch", true))
                .create().startCommand(0, 1);

        // The helper closes the headset proxy, so the next touch is taken.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void brightnessChangedOnTheGlassesIsStored() throws Exception {
        Glasses glasses = startAndConnect();

        glasses.input("pref 129 200");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(glasses.runUntil(() -> settings.getInt("brightness", -1) == 200, 10000));
        assertEquals(200, app.getAhaEngine().getAhaSettings().getIntSetting(129));
    }

    @Test
    public void autoDisplayOffQueryIsAnsweredUnderTheDottedAction() throws Exception {
        Glasses glasses = startAndConnect();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("auto_display_off_time", "30").commit();
        ControlExtension extension = ControlExtension.install(app, "com.example.control");
        extension.send(new Intent("com.sonyericsson.extras.aef.control.START_REQUEST"));
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 10000));

        extension.send(
                new Intent("com.draratro.smarteyeglass.control.AUTO_DISPLAY_OFF_GET_REQUEST"));

        // Answered once the extension's screen is up: several layout commands, each acknowledged.
        String response = "com.draratro.smarteyeglass.control.AUTO_DISPLAY_OFF_GET_RESPONSE";
        assertTrue(glasses.runUntil(() -> !extension.received(response).isEmpty(), 20000));
        List<Intent> answers = extension.received(response);
        assertEquals(30, answers.get(0).getIntExtra("auto_display_off_mode", -1));
    }

    /** The phone's headset profile, whose connect needs a permission the app does not hold. */
    @Implements(BluetoothHeadset.class)
    public static class RefusingHeadset extends ShadowBluetoothHeadset {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            throw new SecurityException("Need BLUETOOTH_PRIVILEGED permission");
        }
    }

    /** The start, then the first screen (the widget level) drawn on the glasses. */
    private Glasses startAndConnect() throws Exception {
        Glasses glasses = Boot.launch(new PrintStream(new ByteArrayOutputStream(), true));
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));
        return glasses;
    }
}
