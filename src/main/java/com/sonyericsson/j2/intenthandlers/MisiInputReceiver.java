/*
 * Relays key events from a broadcast to ExtensionHandler.sendHostAppEvent. Unlike the Aea-based
 * receivers, it extends BroadcastReceiver directly and is registered with register(Context). It
 * acts only on intents whose aea_package_name matches one of two fixed package names, and only
 * when the key code is positive.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.ExtensionHandler;

public class MisiInputReceiver extends BroadcastReceiver {

	private final ExtensionHandler extensionHandler;

	public MisiInputReceiver(ExtensionHandler extensionHandler) {
		this.extensionHandler = extensionHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String packageName = intent.getStringExtra("aea_package_name");

		// The constant is placed first so that a missing package name is rejected without a
		// NullPointerException.
		if ("com.sonyericsson.extras.liveware.extension.misiinput".equals(packageName) ||
				"com.draratro.smarteyeglass".equals(packageName)) {

			// obtain AEA parameters
			int keyCode = intent.getIntExtra("key_code", Integer.MIN_VALUE);
			// Integer.MIN_VALUE marks a missing key code. That value, and any code that is zero or
			// negative, is dropped.
			if(keyCode > 0) {
				extensionHandler.sendHostAppEvent(keyCode);
			}
		}
	}

	public void register(Context context) {

		// The receiver registers itself with its own filter, so the action string is defined only
		// in getIntentFilter.
		context.registerReceiver(this, getIntentFilter());

	}

	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.sonyericsson.extras.aef.control.MISI_INPUT_EVENT");
	}

	private int convertEventTypeFromControlVal(int val) {
		switch (val) {
			case 7:
				return 8;
			default:
				return -1;

		}
	}

}
