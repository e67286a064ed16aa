package com.sonyericsson.j2.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.draratro.glasses.standin.Glasses;
import com.draratro.smarteyeglass.LaunchActivity;
import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaService;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.ProtocolVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import start.Boot;

/**
 * The glasses' links other than the Bluetooth start: the USB cable (an FTDI serial chip) and a
 * Bluetooth link that the glasses drop, each seen through the app as its users start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class,
        ConnectionTypesTest.ShadowFtdiChip.class})
public class ConnectionTypesTest {

    /** The serial number of the cable's FTDI chip. */
    private static final String SERIAL = "A50285BI";

    @Test
    public void ftdiCableOpensTheLinkAndCarriesFramesBothWays() throws Exception {
        MisiAha app = Boot.startApp();
        UsbDevice cable = ftdiCable();
        // Plugged in: the platform lists the device, with permission, since the app's activity
        // takes its attach intent, and starts that activity.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cable, true);
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, LaunchActivity.class)
                        .putExtra(UsbManager.EXTRA_DEVICE, cable)).create();
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getBooleanExtra("com.draratro.smarteyeglass.CONNECT", false));
        Robolectric.buildService(AhaService.class, service).create().startCommand(0, 1);

        AhaEngine engine = app.getAhaEngine();
        ConnectionControllerHandler links = engine.getConnectionControllerHandler();
        try {
            assertTrue(runUntil(() -> links.isConnected()
                    && engine.getAccessoryState().isConnected(), 10000));
            assertEquals(ConnectionControllerHandler.USB, links.getActiveController());

            ShadowFtdiChip chip = Shadow.extract(Glasses.field(Glasses.field(Glasses.field(
                    links.getUsbController(), "connection"), "usbSerialDriver"), "mConnection"));
            InputStream sent = chip.getOutgoingDataStream();
            // The glasses open the handshake; the app answers with SettingsStatusRequest.
            chip.fromGlasses(new ProtocolVersion((short) Protocol.PROTOCOL_VERSION).toByteArray());
            assertTrue(runUntil(() -> available(sent) >= 3, 5000));
            byte[] answer = new byte[3];
            assertEquals(3, sent.read(answer));
            assertArrayEquals(new byte[] {Command.COMMAND_SETTINGS_REQUEST, 0, 0}, answer);
        } finally {
            links.closeConnection();
        }
    }

    @Test
    public void glassesDroppingTheBluetoothLinkIsSeenAsADisconnect() throws Exception {
        Glasses glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        AhaEngine engine = app.getAhaEngine();
        // The handshake is through once the manager has been told the glasses are connected.
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 1, 20000));
        assertTrue(engine.getAccessoryState().isConnected());

        glasses.disconnect();

        assertTrue(glasses.runUntil(() -> !engine.getAccessoryState().isConnected(), 10000));
        assertFalse(engine.getConnectionControllerHandler().isConnected());
        assertTrue(glasses.runUntil(() -> accessoryConnected(app) == 0, 5000));
    }

    /** An FT232R as it enumerates: one vendor-specific interface with a bulk IN and OUT pair. */
    private static UsbDevice ftdiCable() {
        UsbInterface serial = new UsbInterface(0, 0, "FT232R USB UART", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, ShadowFtdiChip.PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, ShadowFtdiChip.PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xA0, 45);
        configuration.setInterfaces(new UsbInterface[] {serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", USBConnectionController.FTDI_VENDOR_ID,
                USBConnectionController.FTDI_PRODUCT_ID, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /** The manager's accessory_connected for the glasses' Device row, or -1 without the row. */
    private static int accessoryConnected(MisiAha app) {
        try (Cursor row = app.getContentResolver().query(Registration.Device.URI,
                new String[] {"accessory_connected"}, "marketingName = ?",
                new String[] {app.getLwmConfig().getDeviceConfig().getMarketingName()}, null)) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The FTDI chip at the glasses' end of the cable. Robolectric's shadow sends every bulk
     * transfer to its outgoing stream, IN ones too, and feeds incoming data only to a UsbRequest;
     * here a bulk IN transfer returns one packet from the chip as an FT232R does: its 2 modem
     * status bytes, then up to 62 bytes the glasses sent, or the status bytes alone once the
     * latency timer (16 ms) runs out with nothing to send. Bulk OUT stays as Robolectric has it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowFtdiChip extends ShadowUsbDeviceConnection {
        static final int PACKET = 64;
        private static final byte[] STATUS = {0x01, 0x60};
        private static final long LATENCY_MS = 16;

        private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
        private volatile boolean released;

        /** Puts what the glasses send into packets, each after the status bytes. */
        void fromGlasses(byte[] data) {
            for (int i = 0; i < data.length; i += PACKET - STATUS.length) {
                byte[] packet = Arrays.copyOf(STATUS,
                        STATUS.length + Math.min(PACKET - STATUS.length, data.length - i));
                System.arraycopy(data, i, packet, STATUS.length, packet.length - STATUS.length);
                packets.add(packet);
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            if (released) {
                return -1;
            }
            byte[] packet;
            try {
                packet = packets.poll(LATENCY_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            if (packet == null) {
                packet = STATUS;
            }
            int count = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, count);
            return count;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            released = true;
            return super.releaseInterface(usbInterface);
        }
    }
}
