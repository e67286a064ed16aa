package com.sonyericsson.j2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the engine when the device language changes.
 */
public class LanguageChangedReceiver extends BroadcastReceiver {
    private final Context context;

    public LanguageChangedReceiver(Context c) {
        context = c;
        // Registers itself on creation; unregister() must be called to undo this.
        c.registerReceiver(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * The engine is fetched from the application at each change, so it is always the current one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AhaLog.d("Language changed");
        ((Aha) context.getApplicationContext()).getAhaEngine().onLanguageChanged();
    }
}
