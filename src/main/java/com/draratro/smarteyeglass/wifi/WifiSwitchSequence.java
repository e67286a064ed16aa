/*
 * Runs the hand-over of a glasses connection from Bluetooth to a Wi-Fi Direct group that this
 * phone owns, and back again, driven by a SwitchState machine held in mStatus. A prepare phase
 * turns Wi-Fi on, registers the P2P receiver, asks the device to turn its Wi-Fi on and creates a
 * P2P group; the group info then moves the state to STANBY_WAIT_CONNECT and observers are told
 * Wi-Fi is prepared. startCommunicateUsingWifi then sends the group's SSID, keys and derived IPv4
 * addresses in a WifiConnectReq. When the device reports it is connected, the state becomes
 * CONNECTED and the command path is switched to Wi-Fi. Three CountDownTimers bound the prepare,
 * connect and cancel phases, and stopWifi is the common reset back to INITIALIZED.
 */
package com.draratro.smarteyeglass.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;

import com.draratro.smarteyeglass.R;
import com.draratro.wifi.bttriggeredwifitest.NativeSupport;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.WifiConnectReq;
import com.sonyericsson.j2.commands.WifiConnectivityStatus;
import com.sonyericsson.j2.commands.WifiDPSwitchPathReq;
import com.sonyericsson.j2.commands.WifiStatusTurnOffReq;
import com.sonyericsson.j2.commands.WifiStatusTurnOnReq;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Acts as the group-info and peer-list listener for the P2P framework; the
 * ConnectionControllerHandler it wraps carries both the commands to the device and the switch
 * between Bluetooth and Wi-Fi paths.
 */
public class WifiSwitchSequence implements WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {
    /**
     * Callbacks are delivered to every registered observer through the notify methods below;
     * cancelWifiConnecting clears the list right after the canceling callback, so observers hear
     * nothing after a cancel.
     */
    public interface BtWifiSwitchObserver {
        void onWifiPrepared(final WifiSwitchSequence seq);
        void onWifiCommandPathChanged(final boolean isWifiPath, final WifiSwitchSequence seq);
        void onWifiConnectionFailed(final WifiSwitchSequence seq);
        void onSetWiFiEnableFailed();
        void onWifiConnnctionCanceling(final WifiSwitchSequence seq);
    }

    /**
     * Shared by generateLinkAddr to pick the random host bits of the device's link address.
     */
    private static SecureRandom mRand = new SecureRandom(String.valueOf(System.currentTimeMillis()).getBytes());

    private final Context mContext;
    private final WifiManager mWifiManaer;
    private final WifiP2pManager mP2pManager;
    private final WifiP2pManager.Channel mChannel;
    private final BroadcastReceiver mP2pReceiver;
    private ConnectionControllerHandler mConnectionController;
    /**
     * Guards register/unregister so the receiver is never registered twice or unregistered when it
     * is not registered.
     */
    private boolean mRegistered = false;
    /**
     * Created only when getActiveController() returns 0; acquired on entering CONNECTED and
     * released by stopWifi if held.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Connection timer bounds CONNECTING to 60 s, prepare timer bounds the prepare phase to 5 s,
     * and cancel timer retries group removal after 500 ms.
     */
    private CountDownTimer mConnectionTimer = null;
    private CountDownTimer mPrepareTimer = null;
    private CountDownTimer mCancelTimer = null;
    /**
     * Set true when a removeGroup call succeeds and false once createGroup is requested;
     * removeGroupOwner retries only while it is false.
     */
    private boolean isGroupOwnerRemoved = true;

    // for flag
    private boolean disableWifi = false;
    /**
     * Both flags are set once by checkRunningMode before the constructor reads them; alwaysWifi is
     * only reported through isAlwaysWifi.
     */
    private  boolean alwaysWifi = false;
    /**
     * Marker file names looked up in the external storage root; the second file wins if both
     * exist.
     */
    private static String CHECK_FILENAME_1 = "mckinley_disable_wifi";
    private static String CHECK_FILENAME_2 = "mckinley_always_wifi";

    /**
     * Result of checkEnableWifiDevice, read through isEnableWifiDevice.
     */
    private boolean enableWiFiDevice = false;

    /**
     * STANBY_OK_DEVICE and STANBY_OK_WIFI_GROUP are the two halves of preparation; changeState
     * merges them into STANBY_WAIT_CONNECT.
     */
    public enum SwitchState {
        INITIALIZED,
        STANBY_OK_WIFI_GROUP,
        STANBY_OK_DEVICE,
        STANBY_WAIT_CONNECT,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        CANCEL_CONNECTING,
    }

    /**
     * Only changed through changeState, which is synchronized and may substitute a different
     * target state.
     */
    private SwitchState mStatus = SwitchState.INITIALIZED;
    private WifiP2pGroup mWifiGroup = null;
    private LinkedList<BtWifiSwitchObserver> observerList = new LinkedList<BtWifiSwitchObserver>();
    /**
     * Reused target array for toArray; with up to five observers no new array is allocated, and
     * the nulled trailing slots are skipped during notification.
     */
    private BtWifiSwitchObserver[] arrayObserverCache = new BtWifiSwitchObserver[5];

    /**
     * Constructor
     *
     */
    public WifiSwitchSequence(final ConnectionControllerHandler connectionController, final Context context) {
        // Must run before the Wi-Fi branch below because that branch reads disableWifi.
        checkRunningMode();
        this.mContext = context;
        this.mConnectionController = connectionController;
        checkEnableWifiDevice();

        // When the active controller is not 0, no Wi-Fi objects are created at all and mWakeLock
        // stays null; the query methods below then report prepared, connected and using the Wi-Fi
        // path unconditionally.
        if (mConnectionController.getActiveController() != 0) {

            mWifiManaer = null;
            mP2pManager = null;
            mChannel = null;
            mP2pReceiver = null;
        } else {
            mWifiManaer = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // A disable marker file leaves mP2pManager null, which makes isSupported false and
            // turns finishP2pGroup, removeGroupOwner and clearWiFiP2pGroup into no-ops for the P2P
            // part.
            if (disableWifi == true) {
                mP2pManager = null;
            } else {
                mP2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
            }

            if (mP2pManager != null) {
                // The channel uses the main looper, so every P2P ActionListener callback in this
                // class runs on the main thread.
                mChannel = mP2pManager.initialize(this.mContext, this.mContext.getMainLooper() , null);
                mP2pReceiver = new WifiP2pReceiver(mP2pManager, mChannel, this);
            } else {
                mChannel = null;
                mP2pReceiver = null;
            }

            PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off for the life
            // of the Wi-Fi connection.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartEyeglass");
        }
    }

    /**
     * Register Receiver
     */
    public void registerP2pReceiver() {
        // The five actions cover Wi-Fi state, P2P state, peers, connection and this-device
        // changes; they are all handled by the WifiP2pReceiver built in the constructor.
        if (mRegistered == false) {
            AhaLog.d("regist P2pReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            mContext.registerReceiver(mP2pReceiver, filter);
            mRegistered = true;
        }
    }

    /**
     * Unregister Receiver
     */
    public void unregisterP2pReceiver() {
        if (mRegistered == true) {
            mContext.unregisterReceiver(mP2pReceiver);
            mRegistered = false;
            AhaLog.d("unregist P2pReceiver");
        }
    }

    /**
     * Get is support status of WiiFiDirect
     *
     * @return true if support
     */
    public boolean isSupported() {
        // Both conditions are needed: controller 0 and a P2P manager, which is null when Wi-Fi
        // Direct is disabled by the marker file or unavailable.
        return (mConnectionController.getActiveController() == 0 && mP2pManager != null);
    }

    /**
     * Get is prepared status of WiiFiDirect
     *
     * @return true if prepared
     */
    public boolean isWifiPrepared() {
        // Prepared means the merged STANBY_WAIT_CONNECT state has been reached.
        return ((mConnectionController.getActiveController() != 0) ||
                (mStatus == SwitchState.STANBY_WAIT_CONNECT));
    }

    /**
     * Returns true only when the active controller is 0 and the state is anything other than
     * STANBY_WAIT_CONNECT.
     */
    public boolean isWiFiPeraredError() {
        boolean result = true;

        AhaLog.d("isWiFiPeraredError() path = %d, mStatus = " + mStatus ,
                mConnectionController.getActiveController(),
                mStatus);

        if (mConnectionController.getActiveController() == 0) {
            if (mStatus == SwitchState.STANBY_WAIT_CONNECT) {
                result = false;
            }
        } else {
            //Not BT path, always false
            result = false;
        }

        return result;
    }

    /**
     * Get is connected status of WiiFiDirect
     *
     * @return true if connected
     */
    public boolean isWifiConnected() {
        // The Wi-Fi connection status itself comes from the controller, not from mStatus.
        return (mConnectionController.getActiveController() != 0) ||
                (mConnectionController.isWifiConnected());
    }

    public SwitchState getWifiState() {
        return mStatus;
    }

    public boolean startPrepare() {
        boolean exePreare = false;
        // Preparation may only begin from INITIALIZED; any other state is reset through stopWifi
        // and the call reports false.
        if (mStatus != SwitchState.INITIALIZED) {

            stopWifi();
            return false;
        }
        // Skips preparing when Wi-Fi is already connected or prepared, and in that case also falls
        // through to stopWifi below.
        if (!isWifiConnected() && !isWifiPrepared()) {
            if (isSupported()) {

                AhaLog.d("Switch to WIFI");
                prepareWifi();
                exePreare = true;

            } else {

                AhaLog.d("Wifi P2P not supported");
            }
        }
        // Every path that did not start preparation ends in the reset, so a false result always
        // leaves the sequence INITIALIZED.
        if (!exePreare) {

            stopWifi();
        }
        return exePreare;
    }

    public boolean isUsingWifiConnectionPath() {
        return ((mConnectionController.getActiveController() != 0) ||
                 (mConnectionController.getConnectionPath() == ConnectionControllerHandler.ConnectionPath.WIFI));
    }

    public boolean isBTConnected() {
        // Reports false whenever the active controller is not 0.
        return (mConnectionController.getActiveController() == 0) ?
                mConnectionController.isConnected() : false;
    }

    public boolean isAlwaysWifi() {
        return (alwaysWifi == true);
    }

    /**
     * Synchronized because it is reached both from P2P callbacks and from timer and command
     * handlers.
     */
    private synchronized void changeState(SwitchState status) {
        SwitchState nextStatus = status;
        // Whichever half of preparation arrives second promotes the state to STANBY_WAIT_CONNECT;
        // e.g. in STANBY_OK_DEVICE a STANBY_OK_WIFI_GROUP request becomes STANBY_WAIT_CONNECT, and
        // a late STANBY_OK_DEVICE request never demotes STANBY_WAIT_CONNECT.
        if (mStatus == SwitchState.STANBY_WAIT_CONNECT && nextStatus == SwitchState.STANBY_OK_DEVICE) {
            nextStatus = SwitchState.STANBY_WAIT_CONNECT;
        } else if (   mStatus == SwitchState.STANBY_OK_WIFI_GROUP && nextStatus == SwitchState.STANBY_OK_DEVICE
                   || nextStatus == SwitchState.STANBY_OK_WIFI_GROUP && mStatus == SwitchState.STANBY_OK_DEVICE) {
            nextStatus = SwitchState.STANBY_WAIT_CONNECT;
        }
        SwitchState beforeState = mStatus;
        mStatus = nextStatus;
        AhaLog.d("[BtWifi] sequence changestate : %s ==> %s", beforeState, mStatus);

        // Observers are told Wi-Fi is prepared only on the actual transition into
        // STANBY_WAIT_CONNECT, not when it is re-entered.
        if (nextStatus == SwitchState.STANBY_WAIT_CONNECT) {
            if (beforeState == SwitchState.STANBY_OK_WIFI_GROUP || beforeState == SwitchState.STANBY_OK_DEVICE) {
                notifyWifiPrepared();
            }
        } else if (nextStatus == SwitchState.CONNECTED) {
            // The wake lock is taken on each entry to CONNECTED; the path switch is skipped when
            // reconnecting out of DISCONNECTING.
            mWakeLock.acquire();
            if (beforeState != SwitchState.DISCONNECTING) {
                switchPathWiFi();
            }
        }
    }

    public void prepareWifi() {
        AhaLog.d("[BtWifi] prepare");

        // set Wifi daemon enable
        if (mWifiManaer.isWifiEnabled() == false) {
            // Failure to enable Wi-Fi is only logged; preparation continues and the 5 s prepare
            // timer reports the failure if the group never appears.
            try {
                mWifiManaer.setWifiEnabled(true);
            } catch (Exception e) {
                AhaLog.d("Set Wifi enable failed : " + e);
            }
        }

        // set receiver register
        this.registerP2pReceiver();
        // send Turn on request
        mConnectionController.sendCommand(new WifiStatusTurnOnReq());
        // The receiver is registered and the turn-on request sent before this state change, so
        // updateThisDevice can start the group owner once the local device reports AVAILABLE in
        // STANBY_OK_DEVICE.
        this.changeState(SwitchState.STANBY_OK_DEVICE);

        // start timer
        this.stopPrepareTimer();
        // Single 5 s countdown; notifyWifiPrepared cancels it, otherwise onFinish resets
        // everything and reports a connection failure.
        mPrepareTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                AhaLog.d("prepareWifi TimeOut");
                WifiSwitchSequence.this.stopPrepareTimer();
                WifiSwitchSequence.this.stopWifi();
                WifiSwitchSequence.this.notifyWifiConnectionFailed();
            }
        };
        AhaLog.d("mPrepareTimer.start()");
        mPrepareTimer.start();
    }

    /**
     * Stop wifi feature
     */
    public void stopWifi() {
        AhaLog.d("[BtWifi] stop");

        // Only the connection timer is stopped here; the prepare timer is stopped separately by
        // its callers.
        this.stopConnectionTimer();

        mWifiGroup = null;
        mConnectionController.stopListeningWifi();
        // Removes the P2P group and unregisters the receiver; the group removal result arrives
        // later on the main looper.
        this.finishP2pGroup();
        this.changeState(SwitchState.INITIALIZED);
        // The null check covers the case where the wake lock was never created because the active
        // controller is not 0.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void switchPathWiFi() {
        // Sends a switch request for path 1 only when the controller is not already on the Wi-Fi
        // path, so a repeat call does not resend it.
        if (!isUsingWifiConnectionPath()) {
            sendDeviceSwitchPathReq(1);
        } else {
            AhaLog.d("[BtWifi] startCommunicateUsingWifi: not wifi connected or already use wifi");
        }
    }

    public void startCommunicateUsingWifi() {
        AhaLog.d("[BtWifi] startCommunicateUsingWifi state = %s", mStatus);

        // In CONNECTED only the path is switched; in STANBY_WAIT_CONNECT the connect request is
        // sent first, and the switch follows once the device reports it is connected. CONNECTING
        // is deliberately ignored.
        if (mStatus == SwitchState.CONNECTED) {
            switchPathWiFi();
        } else if (mStatus == SwitchState.STANBY_WAIT_CONNECT) {
            this.sendConnectCommand();
        } else if (mStatus == SwitchState.CONNECTING) {

        }
    }

    public boolean stopCommunicateUsingWifi() {
        AhaLog.d("[BtWifi] stopCommunicateUsingWifi state = %s", mStatus);

        // On the Wi-Fi path the Wi-Fi link is closed only after the path switch back to Bluetooth
        // has finished, so commands are not lost mid-switch.
        if (this.isUsingWifiConnectionPath()) {

            this.changeState(SwitchState.DISCONNECTING);
            // A one-shot observer that removes itself on the first finished switch, then closes
            // the Wi-Fi connection and sends the turn-off request.
            mConnectionController.addSwitchConnectionPathObserver(new ConnectionControllerHandler.SwitchConnectionPathObserver() {
                @Override
                public void onSwitchStart(ConnectionControllerHandler.ConnectionPath path) {
                }

                @Override
                public void onSwitchFinish(ConnectionControllerHandler.ConnectionPath path) {
                    mConnectionController.removeSwitchConnectionPathObserver(this);
                    mConnectionController.closeWifiConnection();
                    mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                }
            });
            // Sends the request for path 0 and also switches the controller's connection back to
            // Bluetooth.
            this.sendDeviceSwitchPathReq(0);

        } else {
            // Every state before CONNECTED is treated as an unfinished setup and cancelled.
            if (   mStatus == SwitchState.INITIALIZED
                || mStatus == SwitchState.STANBY_OK_WIFI_GROUP
                || mStatus == SwitchState.STANBY_WAIT_CONNECT
                || mStatus == SwitchState.CONNECTING
                || mStatus == SwitchState.STANBY_OK_DEVICE )  {

                this.cancelWifiConnecting();
            } else if (mStatus != SwitchState.CANCEL_CONNECTING) {

                // Connected but not yet on the Wi-Fi path: the link can be closed at once without
                // a path switch.
                if (mStatus == SwitchState.CONNECTED) {

                    mConnectionController.closeWifiConnection();
                    mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                    this.changeState(SwitchState.DISCONNECTING);

                } else {

                    AhaLog.d("[BtWifi] stopCommunicateUsingWifi: not using wifi path");
                }
                // Reached for CONNECTED and DISCONNECTING; observers hear that commands stay on
                // the non-Wi-Fi path. A call in CANCEL_CONNECTING does nothing.
                notifyWifiCommandPathChanged(false);
            }
        }
        return true;
    }

    /**
     * Each case first notifies observers of the cancel and then clears them, so the later stopWifi
     * or failure paths do not reach them.
     */
    private void cancelWifiConnecting() {
        AhaLog.d("[BtWifi] cancelWifiConnecting");
        switch (mStatus) {
            // Nothing was started yet, so a plain reset is enough.
            case INITIALIZED: {
                this.notifyWifiConnnctionCanceling();
                clearObserver();

                this.stopWifi();
            }
            break;
            // The group may still be being created, so removal goes through removeGroupOwner,
            // which retries while busy and returns the state to INITIALIZED on success.
            case STANBY_OK_DEVICE: {
                this.notifyWifiConnnctionCanceling();
                this.changeState(SwitchState.CANCEL_CONNECTING);
                clearObserver();

                // The prepare timer is stopped so it cannot fire a failure after the cancel.
                this.stopPrepareTimer();
                // send Turn off request
                mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                removeGroupOwner();
                this.unregisterP2pReceiver();
            }
            break;
            // The group exists here, so it is removed directly and the state returns to
            // INITIALIZED without waiting for the removal result.
            case STANBY_OK_WIFI_GROUP:
            case STANBY_WAIT_CONNECT: {
                this.notifyWifiConnnctionCanceling();
                this.changeState(SwitchState.CANCEL_CONNECTING);
                clearObserver();

                // send Turn off request
                mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                this.finishP2pGroup();
                mWifiGroup = null;
                this.changeState(SwitchState.INITIALIZED);
            }
            break;
            // A connect request is in flight: the path goes back to Bluetooth first, and the
            // turn-off request is queued ahead of other commands before outgoing commands resume
            // and the Wi-Fi link is closed.
            case CONNECTING: {
                this.notifyWifiConnnctionCanceling();
                this.changeState(SwitchState.CANCEL_CONNECTING);
                clearObserver();

                mConnectionController.switchConnectionPath(ConnectionControllerHandler.ConnectionPath.BLUETOOTH);
                mConnectionController.sendCommandInterrupt(new WifiStatusTurnOffReq());
                mConnectionController.goCommandOutgoing();
                mConnectionController.closeWifiConnection();

                this.stopWifi();
            }
            break;
            default:
            break;
        }
    }

    public void onDeviceConnectivity(WifiConnectivityStatus status) {
        AhaLog.d("[BtWifi] onDeviceConnectivity AIZUState = %d currentState = %s", status.getStatus(), mStatus);
        // Only statuses 1 and 3 change state; others are logged and ignored.
        switch (status.getStatus()) {
            // In DISCONNECTING the teardown is finished with a reset; in CONNECTED the path is
            // switched back first, suspended sending is lifted and then everything is reset.
            case 1:
                if (mStatus == SwitchState.DISCONNECTING) {
                    this.stopWifi();
                } else if (mStatus == SwitchState.CONNECTED) {
                    this.stopCommunicateUsingWifi();
                    mConnectionController.setSuspendSendMode(false);
                    this.stopWifi();
                }
                break;
            // Only a CONNECTING sequence accepts this report, and moving to CONNECTED triggers the
            // path-1 switch request in changeState.
            case 3:
                if (mStatus == SwitchState.CONNECTING) {
                    this.changeState(SwitchState.CONNECTED);
                }
                break;
            default:
                break;
        }
    }

    public void onDeviceWifiStatus(int status) {
        AhaLog.d("[BtWifi] onDeviceWifiStatus %d", status);
    }

    public void onDeviceSwitchPathRes(int path) {
        // A Wi-Fi path response switches the controller's connection and ends the 60 s connect
        // timeout; outgoing commands resume for any response.
        if (path == 1) { // 1: WiFi path
            mConnectionController.switchConnection(ConnectionControllerHandler.ConnectionPath.WIFI, false);
            this.stopConnectionTimer();
        }
        mConnectionController.goCommandOutgoing();
        // While disconnecting, observers are told the path is not Wi-Fi even if the response says
        // 1.
        if (mStatus == SwitchState.DISCONNECTING) {
            notifyWifiCommandPathChanged(false);
        } else {
            notifyWifiCommandPathChanged(path == 1);
        }
    }

    private void sendDeviceSwitchPathReq(int path) {
        AhaLog.d("[BtWifi] WifiDPSwitchPathReq %d", path);

        mConnectionController.sendCommandInterrupt(new WifiDPSwitchPathReq(path));
        // The request is queued ahead of pending commands; for Bluetooth the local connection is
        // switched right away rather than waiting for a response.
        if (path == 0) { // BT
            mConnectionController.switchConnection(ConnectionControllerHandler.ConnectionPath.BLUETOOTH, true);
        }
        AhaLog.d("[BtWifi] WifiDPSwitchPathReq %d done", path);
    }

    /**
     * Sends through the Bluetooth controller directly instead of the handler's current path, for
     * the case where the Wi-Fi group has already gone.
     */
    private void sendDeviceSwitchPathBTReq() {
        AhaLog.d("[BtWifi] WifiDPSwitchPathBTReq");

        mConnectionController.getBtController().sendCommand(new WifiDPSwitchPathReq(0));
        mConnectionController.switchConnection(ConnectionControllerHandler.ConnectionPath.BLUETOOTH, true);
        AhaLog.d("[BtWifi] WifiDPSwitchPathBTReq done");
    }

    private void startGroupOwner() {
        // Start GroupOwner
        AhaLog.d("[BtWifi] startGroupOwner");

        // Becoming group owner is what later produces a group for onGroupInfoAvailable.
        mP2pManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                AhaLog.d("createGroup::onSuccess()");

                isGroupOwnerRemoved = false;

            }
            @Override
            public void onFailure(int reason) {
                AhaLog.d("createGroup::onFailure() reason = " + reason);

                // A busy framework is not treated as failure; the 5 s prepare timer still bounds
                // the wait. Any other reason resets and notifies failure.
                if (reason != WifiP2pManager.BUSY) {
                    stopPrepareTimer();
                    stopWifi();

                    // group creation failed, notify error to observer
                    notifyWifiConnectionFailed();
                    isGroupOwnerRemoved = true;
                }
            }
        });
        // Runs before either callback, since callbacks arrive later on the main looper; a non-busy
        // failure resets the flag to true.
        isGroupOwnerRemoved = false;
    }

    private void finishP2pGroup() {
        if (mP2pManager != null) {
            mP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    AhaLog.d("finishP2pGroup() success");

                    isGroupOwnerRemoved = true;
                }

                @Override
                public void onFailure(int reason) {
                    AhaLog.d("finishP2pGroup() onFailure:" + reason);
                }
            });
        }
        // The receiver is unregistered even when there is no P2P manager.
        this.unregisterP2pReceiver();
    }

    /**
     * Finds the group interface's IPv4 address, sends the connect request and on success enters
     * CONNECTING; if any step fails it resets and notifies failure.
     */
    private void sendConnectCommand() {

        AhaLog.d("sendConnectCommand() WiFi Group = " + mWifiGroup);
        NetworkInterface nif = null;
        try {
            // A null mWifiGroup or an unknown interface name throws here and is caught, leaving
            // nif null so the failure branch runs.
            nif = NetworkInterface.getByName(mWifiGroup.getInterface());
        } catch (Exception e) {
            AhaLog.d(e, "NetworkInterface getByName Error!");
        }

        InterfaceAddress addr = null;
        if (nif != null && nif.getInetAddresses() != null) {
            // Keeps the last non-loopback IPv4 address of the interface; IPv6 addresses are
            // skipped.
            for (InterfaceAddress addrTmp : nif.getInterfaceAddresses()) {
                if (!addrTmp.getAddress().isLoopbackAddress() && InetAddressUtils.isIPv4Address(addrTmp.getAddress().getHostAddress())) {
                    addr = addrTmp;
                }
            }
        } else {
            AhaLog.d("[BtWifi] nif == " + nif);
        }

        boolean isSendConnectCmd = false;
        if (addr != null) {
            isSendConnectCmd = this.sendConnectCommand(addr);
        }
        if (isSendConnectCmd) {

            // Sending is suspended after a successful request; it is lifted when the device
            // reports a disconnect, the link is lost or the timer expires.
            mConnectionController.setSuspendSendMode(true);
            this.changeState(SwitchState.CONNECTING);
            this.startConnectTimeoutTimer();

        } else {

            // No usable address or a failed request ends preparation; observers get a connection
            // failure.
            this.stopWifi();
            notifyWifiConnectionFailed();
        }
    }

    /**
     * Returns true only when the WifiConnectReq was built and sent; address derivation errors are
     * logged and give false.
     */
    private boolean sendConnectCommand(InterfaceAddress addr) {
        boolean isSend = false;

        String ssid = mWifiGroup.getNetworkName();
        String passphrase = mWifiGroup.getPassphrase();
        AhaLog.d("getInterface() " + mWifiGroup.getInterface());
        // Uses the value NativeSupport.getFreq returns for the group interface, passed as the freq
        // field of the request.
        short freq = NativeSupport.getFreq(mWifiGroup.getInterface());

        // The listening port is opened before the request is sent so it can go in the request;
        // stopWifi stops listening again if the request fails.
        int portNum = mConnectionController.startListeningWifi();
        String psk = NativeSupport.genPsk(ssid, passphrase);

        AhaLog.d("ssid=" + ssid);
        AhaLog.d("GO Address :" + addr.getAddress().getHostAddress() + "/" + addr.getNetworkPrefixLength());

        try {
            // The cast holds because sendConnectCommand() only passes addresses that passed the
            // IPv4 filter.
            Inet4Address goAddr = (Inet4Address)addr.getAddress();
            Inet4Address linkAddr = generateLinkAddr(addr.getAddress().getHostAddress(), addr.getNetworkPrefixLength());
            Inet4Address subnetMask = getSubnetAddr(addr.getNetworkPrefixLength());

            // The group owner address fills three of the address fields; the link address and
            // subnet mask are derived from the owner address and prefix length.
            mConnectionController.sendCommand(new WifiConnectReq(
                    ssid,
                    passphrase,
                    psk,
                    goAddr,
                    linkAddr,
                    subnetMask,
                    goAddr,
                    goAddr,
                    freq,
                    portNum));
            isSend = true;
        } catch (Exception e) {
            AhaLog.d(e, "linkAddr error");
        }

        return isSend;
    }

    /**
     * Restarts the 60 s timeout; the 5 s ticks are ignored.
     */
    private void startConnectTimeoutTimer() {
        this.stopConnectionTimer();

        // A success response to the path switch stops this timer through onDeviceSwitchPathRes.
        mConnectionTimer = new CountDownTimer(
                 60 * 1000
                ,         5 * 1000
                ) {
            public void onTick(long millisUntilFinished) {
            }
            // On timeout the Wi-Fi link is closed, sending resumes, the device is told to turn
            // Wi-Fi off and the sequence resets before failure is reported.
            public void onFinish() {
                AhaLog.d("[WiFI] WifiConnectReq mConnectionTimer time out!!");
                mConnectionController.closeWifiConnection();
                mConnectionController.setSuspendSendMode(false);
                mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                mConnectionController.goCommandOutgoing();
                WifiSwitchSequence.this.stopWifi();
                notifyWifiConnectionFailed();
            }
        }.start();
        AhaLog.d("[WiFi]WifiConnectReq mConnectionTimer start");
    }

    /**
     * Used only while cancelling from STANBY_OK_DEVICE; success returns the state to INITIALIZED.
     */
    private void removeGroupOwner() {
        AhaLog.d("[BtWifi] cancelWifiConnecting removeGroup");

        // remove the P2P group
        if (mP2pManager != null) {
            // Removal can collide with an ongoing group creation, which the framework reports as
            // BUSY.
            mP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    AhaLog.d("removeP2pGroup() success");
                    isGroupOwnerRemoved = true;
                    mWifiGroup = null;
                    changeState(SwitchState.INITIALIZED);
                }
                @Override
                public void onFailure(int reason) {
                    AhaLog.d("removeP2pGroup() onFailure:" + reason);

                    // Retries only a busy failure, and only while the group is not yet known to be
                    // removed; other failures leave the state in CANCEL_CONNECTING.
                    if (!isGroupOwnerRemoved && reason == WifiP2pManager.BUSY) {
                        startCancelConnectingTimer();
                    }
                }
            });
        }
    }

    /**
     * Any earlier retry timer is cancelled first so at most one retry is pending.
     */
    private void startCancelConnectingTimer() {
        if (mCancelTimer != null) {
            mCancelTimer.cancel();
            mCancelTimer = null;
        }

        // start timer
        mCancelTimer = new CountDownTimer(
                 500
                ,        500
                ) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // Retries only if still cancelling; a sequence that has already moved on is left
                // alone.
                if (mStatus == SwitchState.CANCEL_CONNECTING) {
                    // Retry to remove Group
                    removeGroupOwner();
                    if (mCancelTimer != null) {
                        mCancelTimer.cancel();
                        mCancelTimer = null;
                    }
                }
            }
        }.start();
        AhaLog.d("[WiFi] CancelConnecting mCancelTimer start");
    }

    protected void setP2pEnabled(boolean enabled) {
        AhaLog.d("[BtWifi] P2P state changed - " + Boolean.toString(enabled));
    }

    protected void setWifiEnabled(int state) {
        AhaLog.d("[BtWifi] setWifiEnabled - " + state);
    }

    public void updateThisDevice(WifiP2pDevice device) {
        AhaLog.d("[BtWifi] updateThisDevice: " + device);
        // Group creation starts only when the local device is AVAILABLE during the device half of
        // preparation, so repeated device updates in later states do not create another group.
        if (device.status == WifiP2pDevice.AVAILABLE && mStatus == SwitchState.STANBY_OK_DEVICE) {
            this.startGroupOwner();
        }
    }

    /**
     * A group arriving during a cancel is discarded; a group in STANBY_OK_DEVICE completes
     * preparation; losing a known group outside CONNECTING tears the Wi-Fi path down.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        AhaLog.d("onGroupInfoAvailable " + group);
        // Stopping the prepare timer here keeps it from reporting a failure for a sequence that
        // was cancelled.
        if (mStatus == SwitchState.CANCEL_CONNECTING) {
            AhaLog.d("[BtWifi] onGroupInfoAvailable cancelWifiConnecting");

            this.stopPrepareTimer();
            mWifiGroup = null;
        } else {
            // The changeState call promotes STANBY_OK_DEVICE to STANBY_WAIT_CONNECT, which stops
            // the prepare timer and notifies observers via notifyWifiPrepared.
            if (group != null && mStatus == SwitchState.STANBY_OK_DEVICE) {
                AhaLog.d("[BtWifi] onGroupInfoAvailable: " + group);

                mWifiGroup =  group;
                this.changeState(SwitchState.STANBY_OK_WIFI_GROUP);
            }
            // A null group after one was stored means the group went away.
            if (group == null && mWifiGroup != null && this.mStatus != SwitchState.CONNECTING) {
                this.changeState(SwitchState.DISCONNECTING);
                mConnectionController.addSwitchConnectionPathObserver(new ConnectionControllerHandler.SwitchConnectionPathObserver() {
                    @Override
                    public void onSwitchStart(ConnectionControllerHandler.ConnectionPath path) {
                    }

                    @Override
                    public void onSwitchFinish(ConnectionControllerHandler.ConnectionPath path) {
                        mConnectionController.removeSwitchConnectionPathObserver(this);
                        mConnectionController.closeWifiConnection();
                        mConnectionController.sendCommand(new WifiStatusTurnOffReq());
                    }
                });
                // The path-0 request goes over Bluetooth directly; the observer above closes Wi-Fi
                // once the switch finishes.
                this.sendDeviceSwitchPathBTReq();
                mConnectionController.setSuspendSendMode(false);
                this.notifyWifiCommandPathChanged(false);
                this.stopWifi();
                this.notifyWifiConnectionFailed();
            }
        }
    }

    /**
     * Peer updates are only logged; the connection uses the group owner role, not peer discovery.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        AhaLog.d("[BtWifi] onPeersAvailable: %s", peers.toString());
    }

    /**
     * Generate linkAddress
     *
     * @param hostAddress target host address
     * @param netmaskLength
     * @return linkAddress
     */
    private static Inet4Address generateLinkAddr(String hostAddress, int netmaskLength) throws UnknownHostException {

        // All builders are 32 bits wide, and their initial capacity of 32 is used as the loop
        // bound.
        StringBuilder host = new StringBuilder(32);
        StringBuilder cast = new StringBuilder(32);
        StringBuilder castResult = new StringBuilder();
        StringBuilder link = new StringBuilder(32);
        StringBuilder linkResult = new StringBuilder();

        // Each dotted octet becomes an 8-bit string; e.g. 49 gives 110001, which is left-padded to
        // 00110001.
        String[] split = hostAddress.split("\\.");

        for (String num : split) {
            String bin = Integer.toBinaryString(Integer.parseInt(num));

            // bit 補正
            for (int i = 0; i < 8 - bin.length(); i++) {
                host.append("0");
            }
            host.append(bin);
        }

        for (int i = 0; i < host.capacity(); i++) {

            char[] hostBinArr = host.toString().toCharArray();
            if (i < netmaskLength) {
                cast.append(hostBinArr[i]);
            } else {
                cast.append("1");
            }
        }

        // castBinary to DecimalFormat
        for (int i = 8; i <= cast.capacity(); i += 8) {
            // Each 8-bit slice is parsed in base 2 and joined with dots back into dotted-decimal
            // form.
            castResult.append(Integer.parseInt(cast.substring(i - 8, i), 2));
            if (i < cast.capacity()) {
                castResult.append(".");
            }
        }

        // Draws candidate addresses until one differs from both the host's own address and the
        // broadcast address.
        while (true) {

            link = new StringBuilder(32);

            for (int i = 0; i < host.capacity(); i++) {

                char[] hostBinArr = host.toString().toCharArray();
                // Prefix bits are copied, the last bit is set to 1 and the one before it to 0, and
                // the remaining host bits are random.
                if (i < netmaskLength) {
                    link.append(hostBinArr[i]);
                } else if (i == host.capacity() - 1) {
                    link.append(1);
                } else if (i == host.capacity() - 2) {
                    link.append(0);
                } else {
                    int val = mRand.nextInt(2);
                    link.append(val);
                }
            }

            // linkBinary to DecimalFormat
            linkResult = new StringBuilder();
            for (int i = 8; i <= link.capacity(); i += 8) {
                linkResult.append(Integer.parseInt(link.substring(i - 8, i), 2));
                if (i < link.capacity()) {
                    linkResult.append(".");
                }
            }

            if (!hostAddress.equals(castResult.toString()) && !hostAddress.equals(linkResult.toString())) {
                break;
            }
        }

        // The string is a literal dotted address, so getByName parses it without a name lookup.
        return (Inet4Address)InetAddress.getByName(linkResult.toString());
    }

    /**
     * Get subnetAddress
     *
     * @param netmaskLength
     * @return subnetAddress
     */
    private static Inet4Address getSubnetAddr(int netmaskLength) throws UnknownHostException {

        // Builds a mask of netmaskLength ones followed by zeros; e.g. 24 gives 255.255.255.0.
        StringBuilder mask = new StringBuilder(32);
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < mask.capacity(); i++) {

            if (i < netmaskLength) {
                mask.append("1");
            } else {
                mask.append("0");
            }
        }

        // Converted to dotted decimal the same way as in generateLinkAddr.
        for (int i = 8; i <= mask.capacity(); i += 8) {
            result.append(Integer.parseInt(mask.substring(i - 8, i), 2));
            if (i < mask.capacity()) {
                result.append(".");
            }
        }

        return (Inet4Address)InetAddress.getByName(result.toString());
    }

    /**
     * Duplicates are allowed, and such an observer is then notified once per entry.
     */
    public void addObserver(BtWifiSwitchObserver observer) {
        this.observerList.add(observer);
    }

    public void removeObserver(BtWifiSwitchObserver observer) {
        this.observerList.remove(observer);
    }

    public void clearObserver() {
        this.observerList.clear();
    }

    /**
     * Stopping the prepare timer here ends the 5 s prepare timeout once preparation succeeds.
     */
    private void notifyWifiPrepared() {
        this.stopPrepareTimer();

        Arrays.fill(this.arrayObserverCache, null);
        // Iterating a copy lets an observer add or remove observers during its callback without
        // disturbing the loop.
        BtWifiSwitchObserver[] list = this.observerList.toArray(this.arrayObserverCache);
        for (BtWifiSwitchObserver observer : list) {
            if (observer != null) {
                observer.onWifiPrepared(this);
            }
        }
    }

    /**
     * Same snapshot pattern as notifyWifiPrepared; the cache is cleared first so stale entries
     * from an earlier, longer list are not called.
     */
    private void notifyWifiConnectionFailed() {
        Arrays.fill(this.arrayObserverCache, null);
        BtWifiSwitchObserver[] list = this.observerList.toArray(this.arrayObserverCache);
        for (BtWifiSwitchObserver observer : list) {
            if (observer != null) {
                observer.onWifiConnectionFailed(this);
            }
        }
    }

    private void notifyWifiCommandPathChanged(boolean isWifi) {
        Arrays.fill(this.arrayObserverCache, null);
        BtWifiSwitchObserver[] list = this.observerList.toArray(this.arrayObserverCache);
        for (BtWifiSwitchObserver observer : list) {
            if (observer != null) {
                observer.onWifiCommandPathChanged(isWifi, this);
            }
        }
    }

    /**
     * Same snapshot pattern, for the enable-failed callback, which receives no sequence argument.
     */
    private void onSetWiFiEnableFailed() {
        Arrays.fill(this.arrayObserverCache, null);
        BtWifiSwitchObserver[] list = this.observerList.toArray(this.arrayObserverCache);
        for (BtWifiSwitchObserver observer : list) {
            if (observer != null) {
                observer.onSetWiFiEnableFailed();
            }
        }
    }

    private void notifyWifiConnnctionCanceling() {
        Arrays.fill(this.arrayObserverCache, null);
        BtWifiSwitchObserver[] list = this.observerList.toArray(this.arrayObserverCache);
        for (BtWifiSwitchObserver observer : list) {
            if (observer != null) {
                observer.onWifiConnnctionCanceling(this);
            }
        }
    }

    /**
     * Nulls the field after cancelling so a later stop is a no-op.
     */
    private void stopPrepareTimer() {
        if (mPrepareTimer != null) {
            mPrepareTimer.cancel();
            mPrepareTimer = null;
            AhaLog.d("mPrepareTimer canceled");
        }
    }

    /**
     * Nulls the field after cancelling so a later stop is a no-op.
     */
    private void stopConnectionTimer() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
            mConnectionTimer = null;
            AhaLog.d("mConnectionTimer canceled");
        }
    }

    public boolean isEnableWifiDevice() {
        return enableWiFiDevice;
    }

    /**
     * Wi-Fi use is allowed only from JELLY_BEAN on and only for models not listed in the
     * wifi_connecting_black_list resource.
     */
    private void checkEnableWifiDevice() {
        enableWiFiDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String[] brackList = mContext.getResources().getStringArray(R.array.wifi_connecting_black_list);
            List<String> brackListArray = Arrays.asList(brackList);
            if (!brackListArray.contains(Build.MODEL)) {
                enableWiFiDevice = true;
            }
        }
    }

    /**
     * A marker file counts as present when it can be opened; any IOException, including a missing
     * file, leaves the flag unchanged.
     */
    private void checkRunningMode() {

        File file = new File(Environment.getExternalStorageDirectory(), CHECK_FILENAME_1);
        try {
            FileInputStream is = new FileInputStream(file);

            is.close();
            disableWifi = true;
        } catch (IOException e) {
            // no such file
        }

        // The second marker overrides the first: it re-enables Wi-Fi and sets alwaysWifi.
        file = new File(Environment.getExternalStorageDirectory(), CHECK_FILENAME_2);
        try {
            FileInputStream is = new FileInputStream(file);
            is.close();
            disableWifi = false;
            alwaysWifi = true;
        } catch (IOException e) {
            // no such file
        }

        AhaLog.d("[BtWifi] check: DISABLED(%s), ALWAYS(%s)", Boolean.toString(disableWifi), Boolean.toString(alwaysWifi));
    }

    /**
     * Removes any P2P group without touching the state, the receiver or the timers; only success
     * updates isGroupOwnerRemoved.
     */
    public void clearWiFiP2pGroup() {
        if (mP2pManager != null) {
            mP2pManager.removeGroup(mChannel,new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    AhaLog.d("removeGroup: clear wifi P2P group");
                    isGroupOwnerRemoved = true;
                }

                @Override
                public void onFailure(int reason) {
                    AhaLog.d("removeGroup: failed remove wifi P2P group:" + reason);
                }
            });
        }
    }

    /**
     * Reflects only the last removeGroup or createGroup outcome recorded by the listeners above.
     */
    public boolean isGroupOwnerRemoved() {
        AhaLog.d("[BtWifi] isGroupOwnerRemoved = " + isGroupOwnerRemoved);
        return isGroupOwnerRemoved;
    }
}
