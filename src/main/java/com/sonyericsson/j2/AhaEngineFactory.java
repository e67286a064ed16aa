/*
 * Abstract factory whose subclasses supply createAhaEngine from a polling Context, app config and
 * firmware fetcher. The protected helpers build connection controllers tied to a Context and a
 * Protocol, for Bluetooth or USB.
 */
package com.sonyericsson.j2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.connection.DummyConnectionController;
import com.sonyericsson.j2.connection.USBConnectionController;

public abstract class AhaEngineFactory {
  protected ConnectionController createBluetoothConnectionController(Context c,
                                                                     BluetoothConnectionController.BluetoothConfiguration btConfig,
                                                                     Protocol protocol) {
    ConnectionController connController;

    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // A device without an adapter gets a DummyConnectionController rather than null, so callers
    // always receive a controller.
    if (btAdapter == null) {
      // No Bluetooth adapter on this device.
      connController = new DummyConnectionController();
    } else {
      connController = new BluetoothConnectionController(btConfig, btAdapter, c, protocol);
    }

    return connController;
  }

  protected USBConnectionController createUsbConnectionController(Context c, Protocol protocol) {
    // Unlike the Bluetooth helper, USB creation makes no availability check and takes no
    // configuration.
    return new USBConnectionController(c, protocol);
  }

  public abstract AhaEngine createAhaEngine(Context pollingContext, LwmAhaConfig appInfo,
                                            FirmwareVersionFetcher fwFetcher);
}
