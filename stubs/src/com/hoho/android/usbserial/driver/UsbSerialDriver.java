/*
 * Stand-in for UsbSerialDriver of the usb-serial-for-android library
 * (com.hoho.android.usbserial, v0.1.x API), which no package registry serves. Only the members
 * that com.sonyericsson.j2.connection.USBSerialConnection calls. It moves bytes with bulk
 * transfers on the first interface that has a bulk IN and a bulk OUT endpoint; no line settings
 * (baud rate, DTR) are made.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public abstract class UsbSerialDriver {

    private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

    protected final UsbDevice mDevice;
    protected final UsbDeviceConnection mConnection;

    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;
    protected byte[] mReadBuffer = new byte[DEFAULT_BUFFER_SIZE];
    private int mWriteBufferSize = DEFAULT_BUFFER_SIZE;
    private UsbInterface mInterface;

    protected UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /**
     * Claims the data interface and finds its bulk endpoints.
     */
    public void open() throws IOException {
        if (mConnection == null) {
            throw new IOException("No connection to the USB device.");
        }
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = mDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                if (!mConnection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim interface " + i + ".");
                }
                mInterface = usbInterface;
                mReadEndpoint = in;
                mWriteEndpoint = out;
                return;
            }
        }
        throw new IOException("No interface with bulk endpoints.");
    }

    public void close() throws IOException {
        if (mInterface != null) {
            mConnection.releaseInterface(mInterface);
            mInterface = null;
        }
        mConnection.close();
    }

    /**
     * Reads at most dest.length bytes into dest from index 0.
     *
     * @param timeoutMillis 0 waits without limit.
     * @return the number of bytes read, 0 if none, or a negative value if the transfer failed.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int count;
        synchronized (this) {
            int length = Math.min(dest.length, mReadBuffer.length);
            count = mConnection.bulkTransfer(mReadEndpoint, mReadBuffer, length, timeoutMillis);
            if (count > 0) {
                System.arraycopy(mReadBuffer, 0, dest, 0, count);
            }
        }
        return count;
    }

    /**
     * Writes all of src, in transfers of at most the write buffer size.
     *
     * @return the number of bytes written.
     */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, mWriteBufferSize);
            int count = mConnection.bulkTransfer(mWriteEndpoint, src, offset, length, timeoutMillis);
            if (count <= 0) {
                throw new IOException("USB write failed at " + offset + " of " + src.length + " bytes.");
            }
            offset += count;
        }
        return offset;
    }

    public synchronized void setReadBufferSize(int bufferSize) {
        mReadBuffer = new byte[bufferSize];
    }

    public void setWriteBufferSize(int bufferSize) {
        mWriteBufferSize = bufferSize;
    }
}
