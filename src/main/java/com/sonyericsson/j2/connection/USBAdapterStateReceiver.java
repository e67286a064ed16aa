/*
 * Reacts to USB permission, attach and detach broadcasts by driving a USBConnectionController. The
 * constructor registers the receiver, and unregister() must be called to remove it. A granted
 * permission for a device matching one of two vendor/product ID pairs hands that device to the
 * controller and starts AhaService with a connect extra. A detach closes the controller's
 * connection, and an attach asks the controller to enumerate devices.
 */
package com.sonyericsson.j2.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaService;

public class USBAdapterStateReceiver extends BroadcastReceiver {
    /**
     * Action expected on permission-result broadcasts; it is added to the filter below.
     */
    private static final String ACTION_USB_PERMISSION = "com.sonymobile.android.USB";
    private final Context context;
    private final USBConnectionController controller;

    public USBAdapterStateReceiver(Context c, USBConnectionController controller) {
        AhaLog.d("USBAdapterStateReceiver created");

        context = c;
        this.controller = controller;

        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_USB_PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The receiver is live from construction until unregister() is called.
        c.registerReceiver(this, f);
    }

    public void unregister() {
        // Uses the context stored at construction, which is the one the receiver was registered
        // with.
        context.unregisterReceiver(this);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_USB_PERMISSION.equals(action)) {
            // A missing extra counts as permission denied.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                AhaLog.d("Permission not granted :(");
            } else {
                UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                AhaLog.d("Permission granted for USB device (%s)", dev.getDeviceName());

                // Because && binds tighter than ||, each vendor/product pair is checked as a unit;
                // granted devices matching neither pair are ignored.
                if (0x403 == dev.getVendorId() && 0x6001 == dev.getProductId() ||
                        0x483 == dev.getVendorId() && 0x5740 == dev.getProductId()) {
                    controller.setDevice(dev);
                    Intent i = new Intent(context, AhaService.class);
                    i.putExtra("com.draratro.smarteyeglass.CONNECT", true);
                    context.startService(i);
                }
            }
        }

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A detach broadcast without a device extra is ignored.
            if (device != null) {
                UsbDevice dev = controller.getDevice();
                // A mismatch is only logged; the connection is closed anyway, and also when no
                // device is registered.
                if (dev != null && (device.getDeviceId() != dev.getDeviceId())) {
                    AhaLog.d("Warning - disconnecting other device (%04X:%04X) " +
                            "than the one registered (%04X:%04X).",
                            device.getVendorId(), device.getProductId(),
                            dev.getVendorId(), dev.getProductId());
                }
                AhaLog.d("USB Device Detached");
                controller.closeConnection();
            }
        }

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            AhaLog.d("USB Device attached");
            // An attach does not connect directly; it leaves device discovery to the controller.
            controller.enumerateDevices();
        }
    }
}
