package com.draratro.glasses.standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.sonyericsson.j2.connection.USBConnectionController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Stand-in for the glasses' USB cable, an FT232R serial chip (FTDI 0403:6001) at the glasses' end,
 * as a Robolectric shadow of the phone's UsbDeviceConnection to it. Robolectric's shadow sends
 * every bulk transfer to its outgoing stream (getOutgoingDataStream, where the glasses read what
 * the app sends), IN ones too, and feeds incoming data only to a UsbRequest; here a bulk IN
 * transfer returns one packet from the chip as an FT232R does: its 2 modem status bytes, then up
 * to 62 bytes the glasses sent (fromGlasses), or the status bytes alone once the latency timer
 * (16 ms) runs out with nothing to send. Bulk OUT stays as Robolectric has it.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFtdiChip extends ShadowUsbDeviceConnection {
    private static final int PACKET = 64;
    private static final byte[] STATUS = {0x01, 0x60};
    private static final long LATENCY_MS = 16;
    /** The serial number of the chip. */
    private static final String SERIAL = "A50285BI";

    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
    private volatile boolean released;

    /** The cable as it enumerates: one vendor-specific interface with a bulk IN and OUT pair. */
    public static UsbDevice cable() {
        UsbInterface serial = new UsbInterface(0, 0, "FT232R USB UART", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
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

    /** Where the glasses write: what is written goes into packets, each after the status bytes. */
    public OutputStream fromGlasses() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) {
                for (int i = 0; i < length; i += PACKET - STATUS.length) {
                    byte[] packet = Arrays.copyOf(STATUS,
                            STATUS.length + Math.min(PACKET - STATUS.length, length - i));
                    System.arraycopy(data, offset + i, packet, STATUS.length,
                            packet.length - STATUS.length);
                    packets.add(packet);
                }
            }
        };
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
