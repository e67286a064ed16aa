/*
 * Relays Bluetooth adapter state broadcasts to the Bluetooth connection controller of the
 * application's current engine, which starts or stops listening for the accessory.
 */
package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaLog;

/**
 * Follows the Bluetooth adapter: listening for the accessory starts when the adapter is switched
 * on and stops when it is being switched off.
 */
public class BluetoothAdapterStateReceiver extends BroadcastReceiver {
    private final Context context;

    public BluetoothAdapterStateReceiver(Context c) {
        context = c;
        // The receiver is live from construction until unregister is called on the same context.
        c.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra yields ERROR, which matches neither branch, so nothing happens.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        AhaLog.d("Bluetooth adapter state: %d", state);
        // The controller is looked up at every broadcast, so an engine built by resetEngine is
        // followed.
        BluetoothConnectionController btController = ((Aha) context.getApplicationContext())
                .getAhaEngine().getConnectionControllerHandler().getBtController();
        // Other states, such as STATE_TURNING_ON or STATE_OFF, are only logged.
        if (state == BluetoothAdapter.STATE_ON) {
            btController.startAcceptingConnections();
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            btController.stopAcceptingConnections();
        }
    }
}
