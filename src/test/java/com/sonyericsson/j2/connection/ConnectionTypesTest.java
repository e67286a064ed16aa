/*
 * Starts the app through each Boot entry point, with shadows replacing the FTDI chip, the local
 * sockets and the native libraries. It checks which link the app settles on and what the accessory
 * manager records. Progress is read from the manager's Device row through accessoryConnected and
 * polled with glasses.runUntil, which returns false if its condition does not hold in time. The
 * glasses' printed lines go to NOWHERE, because these tests read state rather than frames.
 */
package com.sonyericsson.j2.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.draratro.glasses.standin.Glasses;
import com.draratro.glasses.standin.Monitor;
import com.draratro.glasses.standin.ShadowFtdiChip;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.ShadowLocalServerSocket;
import com.draratro.standin.ShadowLocalSocket;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.commands.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import start.Boot;

/**
 * The glasses' links other than the Bluetooth start: the USB cable (an FTDI serial chip), the
 * emulator's local socket, the monitor beside the Bluetooth glasses, a Bluetooth link that the
 * glasses drop, and the Wi-Fi data path that they join again, each seen through the app as its
 * users start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class,
        ShadowFtdiChip.class, ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class ConnectionTypesTest {

    // Discards everything the glasses object prints.
    private static final PrintStream NOWHERE = new PrintStream(OutputStream.nullOutputStream());

    @Test
    public void cableCarriesTheHandshakeAndDetachingItReturnsToBluetooth() throws Exception {
        Glasses glasses = Boot.launchByCable(NOWHERE);
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        ConnectionControllerHandler links = app.getAhaEngine().getConnectionControllerHandler();
        // The handshake is through once the manager has been told the glasses are connected.
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1, 20000));
        assertEquals(ConnectionControllerHandler.USB, links.getActiveController());

        UsbDevice cable = links.getUsbController().getDevice();
        // Removes the device from the shadowed UsbManager, then broadcasts the detach, so the app
        // sees the device gone both ways.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(cable);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, cable));

        // The manager's flag returning to 0 and the active controller returning to BLUETOOTH show
        // that detaching ends the cable link.
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 0, 5000));
        assertEquals(ConnectionControllerHandler.BLUETOOTH, links.getActiveController());
    }

    @Test
    public void glassesOnTheEmulatorSocketShakeHands() throws Exception {
        Glasses glasses = Boot.launchEmulator(NOWHERE);
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();

        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1, 20000));
        assertEquals(ConnectionControllerHandler.SOCKET,
                app.getAhaEngine().getConnectionControllerHandler().getActiveController());
    }

    @Test
    public void monitorGetsACopyOfTheWearersKey() throws Exception {
        Glasses glasses = Boot.launch(NOWHERE);
        Monitor monitor = Boot.watch(NOWHERE);
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        // Waits for both the glasses and the monitor, so the input below has a monitor to copy to.
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1
                && app.getAhaEngine().getConnectionControllerHandler().isMonitorConnected(), 20000));

        // Wearer input on the glasses; the monitor's frames must then include the host app event
        // command id.
        glasses.input("next");

        assertTrue(glasses.runUntil(
                () -> monitor.frames().contains(Command.COMMAND_HOSTAPP_EVENT), 5000));
    }

    @Test
    public void glassesDroppingTheBluetoothLinkIsSeenAsADisconnect() throws Exception {
        Glasses glasses = Boot.launch(NOWHERE);
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        AhaEngine engine = app.getAhaEngine();
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1, 20000));
        assertTrue(engine.getAccessoryState().isConnected());

        glasses.disconnect();

        // After the glasses drop the link, the engine's accessory state, the controller handler
        // and the manager's flag must all report a disconnect.
        assertTrue(glasses.runUntil(() -> !engine.getAccessoryState().isConnected(), 10000));
        assertFalse(engine.getConnectionControllerHandler().isConnected());
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 0, 5000));
    }

    @Test
    public void glassesRejoiningWifiFromTheSameAddressKeepTheNewLink() throws Exception {
        Glasses glasses = Boot.launch(NOWHERE);
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        ConnectionControllerHandler links = app.getAhaEngine().getConnectionControllerHandler();
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1, 20000));
        // changes[0] counts connects and changes[1] counts disconnects on the Wi-Fi path; an array
        // is used so the anonymous observer can update them.
        int[] changes = new int[2];
        links.addWifiObserver(new ConnectionController.AhaConnectionObserver() {
            @Override
            public void onConnected() {
                changes[0]++;
            }

            @Override
            public void onDisconnected() {
                changes[1]++;
            }
        });
        // Opens the app's Wi-Fi listener and returns its port, which both sockets connect to.
        int port = links.startListeningWifi();

        // The glasses join the Wi-Fi data path, then join again from the same address and port:
        // the app closes the old socket and takes the new one.
        Socket first = join(new InetSocketAddress("127.0.0.1", 0), "127.0.0.1", port);
        assertTrue(glasses.runUntil(() -> changes[0] == 1, 5000));
        // Binds to the first socket's local address and port, which setReuseAddress allows; the
        // different destination host keeps the two connections distinct.
        Socket again = join(first.getLocalSocketAddress(), "127.0.0.2", port);
        assertTrue(glasses.runUntil(() -> changes[0] == 2, 5000));

        // runUntil returning false means the disconnect count stayed at 1 or below for 2 seconds,
        // and the new link must still be up.
        assertFalse(glasses.runUntil(() -> changes[1] > 1, 2000));
        assertTrue(links.isWifiConnected());
        again.close();
        first.close();
    }

    /** A socket from the address, which other sockets may share, to the host and port. */
    private static Socket join(SocketAddress from, String host, int port) throws IOException {
        Socket socket = new Socket();
        // Must be set before bind, or the second bind to the shared address can fail.
        socket.setReuseAddress(true);
        socket.bind(from);
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    /** The manager's accessory_connected for the glasses' Device row, or -1 without the row. */
    private static int accessoryConnected(MisiAha app) {
        // Selects the Device row whose marketingName matches the app's device configuration;
        // try-with-resources closes the cursor.
        try (Cursor row = app.getContentResolver().query(Registration.Device.URI,
                new String[] {"accessory_connected"}, "marketingName = ?",
                new String[] {app.getLwmConfig().getDeviceConfig().getMarketingName()}, null)) {
            // moveToFirst is false when no row matches, which gives -1; if several rows match, the
            // first is read.
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }
}
