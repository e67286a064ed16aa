package com.sonyericsson.j2.intenthandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

/**
 * Base class of the receivers for intents sent by extensions. The sending extension names itself
 * with the extras aea_package_name and extension_key; the matching Aea is looked up and handed to
 * {@link #onReceive(Aea, Intent)}.
 */
public abstract class AeaIntentReceiver extends BroadcastReceiver {

    private final AeaProvider aeaProvider;

    /**
     * @param aeaProvider the provider used to find the Aea of the sending extension
     */
    protected AeaIntentReceiver(AeaProvider aeaProvider) {
        this.aeaProvider = aeaProvider;
    }

    /**
     * Registers this receiver with the filter from {@link #getIntentFilter()}.
     *
     * @param context the context to register with
     */
    public void register(Context context) {
        context.registerReceiver(this, getIntentFilter());
    }

    /**
     * Get the filter of the intents this receiver handles.
     *
     * @return The intent filter
     */
    public abstract IntentFilter getIntentFilter();

    /**
     * Handles an intent from an extension.
     *
     * @param aea the Aea of the sending extension
     * @param intent the received intent
     */
    public abstract void onReceive(Aea aea, Intent intent);

    /**
     * Only an intent whose package name is a known Aea, and whose extension key matches that
     * Aea's key, is handed on. Any other intent is logged and dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("aea_package_name");
        String extensionKey = intent.getStringExtra("extension_key");
        Aea aea = (packageName != null) ? aeaProvider.getAea(packageName) : null;

        if (aea != null && aea.isExtensionKeyMatching(extensionKey)) {
            onReceive(aea, intent);
        } else {
            AhaLog.d("Ignored intent %s from %s, no matching Aea.", intent.getAction(), packageName);
        }
    }
}
