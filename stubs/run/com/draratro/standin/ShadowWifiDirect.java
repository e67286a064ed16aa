/*
 * Stand-in for the phone's Wi-Fi Direct service, the part of it that Robolectric's
 * ShadowWifiP2pManager does not play (there createGroup only reports success: no group forms and
 * no broadcast goes out). A Robolectric shadow of WifiP2pManager, on top of Robolectric's:
 * - A receiver registered for WIFI_P2P_THIS_DEVICE_CHANGED_ACTION is handed this device,
 *   available, on the main looper once registerReceiver has returned, as Android hands a new
 *   receiver that sticky broadcast; Robolectric would call the receiver inside registerReceiver.
 * - createGroup forms a group that this phone owns and broadcasts
 *   WIFI_P2P_CONNECTION_CHANGED_ACTION; requestGroupInfo then answers that group. Its interface is
 *   this machine's first network interface that is up and has an IPv4 address other than
 *   loopback, because the app reads the group owner's address from the interface through
 *   java.net.NetworkInterface, which no shadow reaches; with none, the interface is one that does
 *   not exist.
 * - removeGroup drops the group and broadcasts the change.
 */
package com.draratro.standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiP2pGroup;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {

    /** The group's interface when this machine has none with an IPv4 address. */
    private static final String NO_INTERFACE = "p2p0";

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Receivers that have been handed this device since they registered. */
    private final Set<BroadcastReceiver> told =
            Collections.newSetFromMap(new IdentityHashMap<BroadcastReceiver, Boolean>());

    private Context context;

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper,
            WifiP2pManager.ChannelListener listener) {
        this.context = context;
        Looper.getMainLooper().getQueue().addIdleHandler(() -> {
            tellThisDevice();
            return true;
        });
        return super.initialize(context, looper, listener);
    }

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel,
            WifiP2pManager.ActionListener listener) {
        super.createGroup(channel, listener);
        WifiP2pGroup group = new WifiP2pGroup();
        ShadowWifiP2pGroup shadow = Shadow.extract(group);
        shadow.setNetworkName("DIRECT-" + random(2) + "-" + Build.MODEL);
        shadow.setPassphrase(random(8));
        shadow.setInterface(groupInterface());
        shadow.setIsGroupOwner(true);
        setGroupInfo(channel, group);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel,
            WifiP2pManager.ActionListener listener) {
        super.removeGroup(channel, listener);
        setGroupInfo(channel, null);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    /** Hands this device to each receiver for it that registered since the last look. */
    private void tellThisDevice() {
        ShadowApplication application =
                shadowOf((Application) RuntimeEnvironment.getApplication());
        Set<BroadcastReceiver> registered =
                Collections.newSetFromMap(new IdentityHashMap<BroadcastReceiver, Boolean>());
        for (ShadowApplication.Wrapper wrapper : application.getRegisteredReceivers()) {
            if (!wrapper.getIntentFilter()
                    .hasAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                continue;
            }
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            registered.add(receiver);
            if (told.add(receiver)) {
                Context receiverContext = wrapper.getContext();
                new Handler(Looper.getMainLooper()).post(
                        () -> receiver.onReceive(receiverContext, thisDevice()));
            }
        }
        told.retainAll(registered);
    }

    private static Intent thisDevice() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = Build.MODEL;
        // What Android tells apps in place of the MAC address.
        device.deviceAddress = "02:00:00:00:00:00";
        device.status = WifiP2pDevice.AVAILABLE;
        return new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
    }

    private static String groupInterface() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return nif.getName();
                    }
                }
            }
        } catch (SocketException e) {
            // no interface to be had
        }
        return NO_INTERFACE;
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return text.toString();
    }
}
