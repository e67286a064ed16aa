/*
 * Opens the chosen UsbDevice and wraps it in a USBSerialConnection, which it returns to
 * AbstractConnector as the new Connection.
 */
package com.sonyericsson.j2.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;

public class USBConnector extends AbstractConnector {
    private USBSerialConnection connection;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection usbConnection;

    public USBConnector(UsbManager manager, UsbDevice device) {
    	usbManager = manager;
        this.device = device;
    }

    /**
     * An IllegalArgumentException is logged and rethrown as an IOException. An IOException from
     * open() propagates.
     */
    @Override
    protected synchronized Connection connect() throws IOException {
    	try {
	    	usbConnection = usbManager.openDevice(device);
	        // Kept in a field so that cancelConnect, which the controller calls when a newer
	        // connect replaces this connector, can close it.
	        connection = new USBSerialConnection(device, usbConnection);
	        connection.open();
    	} catch (IllegalArgumentException e) {
    		AhaLog.d("Unable to open USB device. Disconnected?" );
    		throw new IOException("Unable to open USB device", e);
    	}
        return connection;
    }

    @Override
    protected synchronized void cancelConnect() {
        if (connection != null) {
            AhaLog.d("Closing outgoing connection...");
            connection.close();
            // Cleared so a second cancel does nothing; closing also fires the connection's
            // observer if one was set.
            connection = null;
        }
    }
}
