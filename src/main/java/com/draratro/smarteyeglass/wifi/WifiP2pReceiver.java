/*
 * Passes Wi-Fi Direct and Wi-Fi adapter broadcasts on to a WifiSwitchSequence, but only while that
 * sequence reports its Bluetooth link as connected. Changes to P2P state, to this device and to
 * the adapter are pushed straight into the sequence. Peer and connection changes instead start
 * asynchronous requests on the WifiP2pManager channel, and the results come back to the same
 * sequence acting as listener.
 */
package com.draratro.smarteyeglass.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.sonyericsson.j2.AhaLog;

public class WifiP2pReceiver extends BroadcastReceiver {

	private final WifiP2pManager mP2pManager;
	private final WifiP2pManager.Channel mChannel;
	private final WifiSwitchSequence mParent;
	
	public WifiP2pReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiSwitchSequence parent){
		mP2pManager = manager;
		mChannel = channel;
		mParent = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		AhaLog.d("intent occurred. action=" + action);

		// Every action, adapter state changes included, is dropped while Bluetooth is down, so the
		// sequence never sees changes made in that window.
		if (!mParent.isBTConnected()) {
			//Ignore intents if the BT thread is disconnected.
			AhaLog.d("cannot action for intent : BT disconected ");
			return;
		}

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra yields -1, which onPeerStateChanged treats as disabled, like any
			// value other than WIFI_P2P_STATE_ENABLED.
			onPeerStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			onPeerListChanged();
		}else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			onConnectionChanged((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO));
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			onThisDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ) {
		    onWifiStateChanged(intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, -1));
		}
	}
	
	/**
	 * Occurs when P2P state is changed.
	 * @param state
	 */
	private void onPeerStateChanged(int state) {
		AhaLog.d("onPeerStateChanged() stats = " + state);
		if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED){
			mParent.setP2pEnabled(true);
		}else{
			mParent.setP2pEnabled(false);
		}
	}

	/**
	 * Occurs when peer list is updated.
	 */
	private void onPeerListChanged() {
		AhaLog.d("P2P peers changed");
		// The broadcast carries no list itself; the sequence gets the peers later through its
		// PeerListListener callback.
		mP2pManager.requestPeers(mChannel, mParent);
	}
	
	/**
	 * Occurs when connection state is changed.
	 * @param info
	 */
	private void onConnectionChanged(NetworkInfo info){
		AhaLog.d("Connection status changed - " + info);
		
		if (mP2pManager != null) {
			// Group details arrive asynchronously at the sequence's GroupInfoListener callback;
			// the NetworkInfo from the intent is only logged.
			mP2pManager.requestGroupInfo(mChannel, mParent);
		}
	}
	
	/**
	 * Occurs when the details of this Wi-fi direct device are changed.
	 * @param device
	 */
	private void onThisDeviceChanged(WifiP2pDevice device) {
		AhaLog.d("onThisDeviceChanged() " + device);
		mParent.updateThisDevice(device);
	}

	/**
	 * Occurs when Wi-fi adaptor state is changed.
	 * @param state
	 */
	private void onWifiStateChanged(int state){
		// The raw adapter state is passed on unchanged, and is -1 when the extra was absent.
		mParent.setWifiEnabled(state);
		AhaLog.d("Wi-Fi state changed - " + state);
	}
}
