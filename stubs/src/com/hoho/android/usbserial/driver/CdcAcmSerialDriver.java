/*
 * Stand-in for CdcAcmSerialDriver of the usb-serial-for-android library
 * (com.hoho.android.usbserial, v0.1.x API), which no package registry serves. A CDC ACM device
 * carries plain data on the bulk endpoints of its data interface, so UsbSerialDriver's transfers
 * are used as they are.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CdcAcmSerialDriver extends UsbSerialDriver {

    public CdcAcmSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
