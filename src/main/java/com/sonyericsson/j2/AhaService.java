/*
 * Long-running service that owns the accessory connection lifecycle. onCreate makes it foreground
 * and registers the connection observer, adapter receivers, bond-state receiver, headset profile
 * proxy and headset receiver; onDestroy releases them and shuts down both the Bluetooth and USB
 * controllers. onStartCommand dispatches on intent extras to USB connect (controller 1),
 * disconnect, local socket (2), monitor socket, or default Bluetooth (0). In Bluetooth mode a
 * connect is scheduled through the shared connector field, and at most one is pending at a time.
 * Headset broadcasts go to onChangeConnection, which tracks the last headset device and steers the
 * headset profile back to the accessory.
 */
package com.sonyericsson.j2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.sonyericsson.j2.connection.BluetoothAdapterStateReceiver;
import com.sonyericsson.j2.connection.BluetoothConnectionController;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.connection.USBAdapterStateReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class AhaService extends Service {

    /**
     * Returned from onBind so in-process clients can reach this service instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private AhaNotification ahaNotification;
    private BluetoothAdapterStateReceiver btAdapterStateReceiver;
    private USBAdapterStateReceiver usbAdapterStateReceiver;
    /**
     * Elapsed-realtime stamp of the last Bluetooth connect scheduled by connect(); used to
     * throttle repeated launches.
     */
    private long lastStartTime;

    private ConnectionControllerHandler connController;
    private Handler handler = new Handler();
    /**
     * The pending Bluetooth connect runnable, or null when none is queued. It is cleared when it
     * runs, when a connection comes up, on a DISCONNECT request and in onDestroy.
     */
    private Runnable connector;
    private BluetoothHeadset bluetoothHeadset;
    /**
     * Last device reported as headset-connected. onChangeConnection compares against it before
     * overwriting it, and clears it when the headset drops while the Bluetooth controller is not
     * connected.
     */
    private BluetoothDevice oldBtDevice;
    private NFCBluetoothParing mNfcBluetoothParing;

    /**
     * Delay used before the USB, local socket and monitor connects; connect() uses its own delays
     * instead.
     */
    static final int BT_CONNECT_DELAY_MSEC = 500;

    // Receiver to consume Bluetooth events:
    // BluetoothDevice.ACTION_BOND_STATE_CHANGED
    private final BroadcastReceiver DeviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AhaLog.d("=========================== %s", action);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                AhaLog.d("ACTION_BOND_STATE_CHANGED");

                // If the extra is missing, BluetoothDevice.ERROR is forwarded unchanged to the
                // pairing helper.
                int bondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // Forward to pairing handler
                mNfcBluetoothParing.onBondStateChanged(bondState);
            }
        }
    };

    public class LocalBinder extends Binder {
        public AhaService getService() {
            return AhaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    void handleStart(Intent intent, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
    }

    @Override
    public void onCreate() {
        AhaLog.d("AhaService creating.");
        oldBtDevice = null;

        // The cast requires the application class to be Aha.
        Aha aha = (Aha) getApplication();
        ahaNotification = new AhaNotification(aha, this);

        lastStartTime = 0;
        connController = aha.getAhaEngine().getConnectionControllerHandler();
        // Both callbacks refresh the notification text. onConnected also drops any queued
        // connector, because a connection already exists.
        connController.addConnectionObserver(new ConnectionController.AhaConnectionObserver() {

            @Override
            public void onDisconnected() {
                ahaNotification.updateStatusText((Aha) getApplicationContext(), AhaService.this);
            }

            @Override
            public void onConnected() {
                ahaNotification.updateStatusText((Aha) getApplicationContext(), AhaService.this);

                if( connector != null ){
                    handler.removeCallbacks(connector);
                    connector = null;
                }
            }
        });
        btAdapterStateReceiver = new BluetoothAdapterStateReceiver(this);
        usbAdapterStateReceiver = new USBAdapterStateReceiver(this, connController.getUsbController());

        // Created before the bond-state receiver is registered, because that receiver forwards
        // every bond change to it.
        mNfcBluetoothParing = new NFCBluetoothParing(AhaService.this);
        registerReceiver(DeviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // The headset proxy arrives asynchronously, so bluetoothHeadset stays null until
        // onServiceConnected runs.
        registerBluetoothHeadset();
        registerReceiver(btHeadsetChangeReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));

        AhaLog.d("AhaService created.");
    }

    @Override
    public void onDestroy() {
        // Receivers and the headset proxy are released first, so no headset or bond broadcast
        // reaches onChangeConnection or the pairing helper while the controllers below are shut
        // down.
        unregisterReceiver(btHeadsetChangeReceiver);
        unregisterBluetoothHeadset();

        btAdapterStateReceiver.unregister();
        usbAdapterStateReceiver.unregister();
        unregisterReceiver(DeviceFoundReceiver);

        oldBtDevice = null;

        // Disabling first means an onDisconnected callback fired while the connections close does
        // not post the notification again.
        ahaNotification.disable();
        if (connector != null) {
            handler.removeCallbacks(connector);
            connector = null;
        }
        // Both controllers are shut down whichever one is active. For each, outgoing connections
        // and listening are turned off before the connection is closed.
        if (connController != null) {
            connController.getBtController().disableOutgoingConnections();
            connController.getBtController().stopAcceptingConnections();
            connController.getBtController().closeConnection();
            connController.getUsbController().disableOutgoingConnections();
            connController.getUsbController().stopAcceptingConnections();
            connController.getUsbController().closeConnection();
        }
        ((Aha)getApplicationContext()).getAhaEngine().setLwmAccessoryConnectionStatus(false);
        AhaLog.d("AhaService stopped.");

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AhaLog.d("AhaService::onStartCommand() action " + intent);

        // This broadcast is only logged here; btHeadsetChangeReceiver does the real handling.
        if (intent != null && BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            int prev  = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
            AhaLog.d("onChangeConnection: state(%d), prev(%d), device(%s)", state, prev, device.toString());
        }

        // A missing intent is handled as a USB connect request
        if (intent == null || intent.getBooleanExtra("com.draratro.smarteyeglass.CONNECT", false)) {
            AhaLog.d("AhaService received USB connect. Switching controller.");
            if (connController != null) {
                // Controller index 1 is selected before connections are enabled. The connect is
                // posted on a fresh Handler rather than stored in connector, so DISCONNECT and
                // onDestroy do not cancel it.
                connController.setActiveController(1);
                connController.enableOutgoingConnections();
                connController.startAcceptingConnections();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connController.connect("USB");
                    }
                }, BT_CONNECT_DELAY_MSEC);
            }
        } else if (intent.getBooleanExtra("com.draratro.smarteyeglass.DISCONNECT", false)) {
            // The queued Bluetooth connect is cancelled before closing; otherwise it would run
            // after the delay and open the connection again.
            if (connector != null) {
                handler.removeCallbacks(connector);
                connector = null;
            }
            if (connController != null) {
                connController.closeConnection();
            }
        } else if (intent.getBooleanExtra("com.draratro.smarteyeglass.LOCAL_SOCKET", false)) {
                AhaLog.d("AhaService started in LOCAL SOCKET mode.");
                if (connController != null) {
                    // Unlike the USB branch, this selects index 2 without enabling outgoing
                    // connections or starting to accept before the delayed connect.
                    connController.setActiveController(2);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connController.connect("SOCKET");
                        }
                    }, BT_CONNECT_DELAY_MSEC);
                }
        } else if (intent.getBooleanExtra("com.draratro.smarteyeglass.MONITOR_SOCKET", false)) {
            AhaLog.d("AhaService started in MONITOR SOCKET mode.");
            if (connController != null) {
                // The monitor path leaves the active controller unchanged and only connects the
                // named monitor socket after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String socketName = "com.sonyericsson.j2.connection.MonitorSocket";
                        connController.connectMonitor(socketName);
                    }
                }, BT_CONNECT_DELAY_MSEC);
            }
        } else {
            AhaLog.d("AhaService started in default (Bluetooth) mode.");
            if (connController != null) {
                // intent is non-null here, because a null intent was taken by the USB branch.
                connController.setActiveController(0);
                String address = intent.getStringExtra("Address");
                // An NFC touch also pairs the glasses' headset profile with the touched address.
                if (address != null && intent.getBooleanExtra("com.draratro.smarteyeglass.NFC_Touch", false)) {
                    mNfcBluetoothParing.touch(address, this);
                }

                // Close an existing Bluetooth connection to a different device
                if (connController != null && connController.getActiveController() == 0) {
                    // Example: connected to device A and launched with address B, the connection
                    // is closed, so the check below finds nothing connected and schedules
                    // connect(B). Launching again with A keeps the connection.
                    BluetoothConnectionController btConnController = connController.getBtController();
                    if (btConnController.isConnected() && address != null
                            && !address.equals(btConnController.getLastConnectionAddress())) {
                        connController.closeConnection();
                    }
                }

                // A new connect is scheduled only if none is queued and the controller is neither
                // connected nor connecting. Without an address, the first matching paired device
                // is used.
                if (connector == null && !connController.isConnected()
                        && !connController.isConnecting()) {
                    if (address != null) {
                        connect(address);
                    } else {
                        AhaLog.d("Missing BT-address in the LAUNCH intent. Connecting to the first device in the pairing list.");
                        connectToFirstPairedAccessory();
                    }
                }
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the first
        // branch treats as a USB connect.
        return START_STICKY;
    }

    private void connect(final String address) {
        AhaLog.d("AhaService::connect() " + address);

        // Throttle: the delay is normally 500 ms, but 10 s if the previous call was under 10 s
        // ago. Example: previous call at 20000 ms and this one at 23000 ms gives 3000 < 10000, so
        // the delay is 10000 ms.
        long time = SystemClock.elapsedRealtime();
        int delay = 500;
        if( time - lastStartTime < 10 * 1000 ){
            delay = 10 * 1000;
        }
        connector = new Runnable() {
            @Override
            public void run() {
                connController.enableOutgoingConnections();
                // The state is checked again when the runnable runs, since a connection may have
                // come up during the delay. Accepting is stopped before the outgoing connect.
                if (!connController.isConnected() && !connController.isConnecting()) {
                    AhaLog.d("connController.connect(address);");
                    connController.stopAcceptingConnections();
                    connController.connect(address);
                }
                // Clearing the field lets a later onStartCommand schedule another attempt.
                connector = null;
            }
        };
        handler.postDelayed(connector, delay);
        // The stamp is updated on every call, so the throttle measures the gap between calls, not
        // between actual connects.
        lastStartTime = time;
    }

    private void connectToFirstPairedAccessory() {
        AhaLog.d("AhaService connectToFirstPairedAccessory");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        Aha aha = (Aha)getApplicationContext();
        String deviceName = aha.getLwmConfig().getDeviceConfig().getMarketingName();

        // Iteration order of the bonded-device set is not fixed, so with several matching names
        // the device chosen can vary. If none matches, nothing is scheduled.
        for (BluetoothDevice btDevice : pairedDevices) {
            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED &&
                    btDevice.getName() != null && btDevice.getName().startsWith(deviceName)) {
                connect(btDevice.getAddress());
                return;
            }
        }
        AhaLog.d("AhaService failed to find paired device named as %s.", deviceName);
    }

    /**
     * Acts only while the Bluetooth controller is connected. A headset connect on the accessory
     * that follows a different device raises notifyHeadsetConnectionChanged(true). For another
     * device, a disconnect triggers a reflective headset connect back to the accessory, and a
     * connect raises notifyHeadsetConnectionChanged(false).
     */
    private void onChangeConnection(int state, int prev, BluetoothDevice device) {
        AhaLog.d("onChangeConnection: state(%d), prev(%d), device(%s)", state, prev, device.toString());
        BluetoothConnectionController btConnController = connController.getBtController();
        if( btConnController.isConnected() ){
            BluetoothDevice bluetoothAizuDevice = btConnController.getBluetoothDevice();
            if( bluetoothAizuDevice.equals(device) ){
                if( state == BluetoothHeadset.STATE_CONNECTED && oldBtDevice != null && !oldBtDevice.equals(device)) {
                    AhaLog.d("onChangeConnection: notifyHeadsetConnectionChanged(true)");
                    ((Aha)getApplication()).getAhaEngine().notifyHeadsetConnectionChanged(true);
                }
            } else {
                if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Reconnect the headset profile to the accessory through the hidden connect method
                    Method connect = null;
                    try {
                        // Lookup or invoke failures are only printed, with no retry, so the
                        // headset may stay on the other device.
                        connect = BluetoothHeadset.class.getMethod("connect", BluetoothDevice.class);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    // The proxy is null before onServiceConnected and after onServiceDisconnected;
                    // the reconnect is then skipped.
                    if (connect != null && bluetoothHeadset != null) {
                        try {
                            connect.invoke(bluetoothHeadset, bluetoothAizuDevice);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                } else if( state == BluetoothHeadset.STATE_CONNECTED ){
                    ((Aha) getApplication()).getAhaEngine().notifyHeadsetConnectionChanged(false);
                }
            }
        }
        // Updated only after the checks above, so the comparison there still sees the previous
        // device.
        if (state == BluetoothHeadset.STATE_CONNECTED) {
            oldBtDevice = device;
            AhaLog.d("save old device!!  " + oldBtDevice.toString() );
        }
        if (!btConnController.isConnected() && state == BluetoothHeadset.STATE_DISCONNECTED) {
            oldBtDevice = null;
            AhaLog.d("clear old device!!");
        }
    }

    private final BroadcastReceiver btHeadsetChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The -1 defaults for missing extras match neither STATE_CONNECTED nor
                // STATE_DISCONNECTED, so such broadcasts only affect nothing but the log.
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        -1);
                final int prev  = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 

                onChangeConnection(state, prev, device);
            }
        }
    };

    /**
     * The listener keeps the proxy and hands it to the Bluetooth controller, and passes null when
     * the profile service disconnects.
     */
    private void registerBluetoothHeadset() {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                if( profile == BluetoothProfile.HEADSET ) {
                    AhaLog.d("AhaService: release headset proxy.");
                    bluetoothHeadset = null;
                    connController.getBtController().setBlutoothHeadset(bluetoothHeadset);
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if( profile == BluetoothProfile.HEADSET ) {
                    AhaLog.d("AhaService: get headset proxy.");
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    bluetoothHeadset  = headset;
                    connController.getBtController().setBlutoothHeadset(bluetoothHeadset);
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    private void unregisterBluetoothHeadset() {
        // bluetoothHeadset can still be null here if the proxy never connected.
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        bluetoothHeadset = null;
    }
}
