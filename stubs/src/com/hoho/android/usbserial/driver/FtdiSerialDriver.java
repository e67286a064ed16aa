/*
 * Stand-in for FtdiSerialDriver of the usb-serial-for-android library
 * (com.hoho.android.usbserial, v0.1.x API), which no package registry serves. An FTDI chip starts
 * every bulk IN packet with 2 modem status bytes; read() strips them so only data is returned.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public class FtdiSerialDriver extends UsbSerialDriver {

    private static final int STATUS_BYTES = 2;

    public FtdiSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    /**
     * @return the number of data bytes read, 0 if the packets held only status bytes, or a
     *         negative value if the transfer failed.
     */
    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        synchronized (this) {
            int length = Math.min(dest.length, mReadBuffer.length);
            int count = mConnection.bulkTransfer(mReadEndpoint, mReadBuffer, length, timeoutMillis);
            if (count < 0) {
                return count;
            }
            int packetSize = mReadEndpoint.getMaxPacketSize();
            int dataCount = 0;
            for (int packet = 0; packet < count; packet += packetSize) {
                int packetEnd = Math.min(packet + packetSize, count);
                int start = packet + STATUS_BYTES;
                if (start < packetEnd) {
                    System.arraycopy(mReadBuffer, start, dest, dataCount, packetEnd - start);
                    dataCount += packetEnd - start;
                }
            }
            return dataCount;
        }
    }
}
