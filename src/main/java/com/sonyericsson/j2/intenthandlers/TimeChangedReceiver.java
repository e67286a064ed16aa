package com.sonyericsson.j2.intenthandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaLog;

/**
 * Tells the engine when the time or the time zone is changed.
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    private final Context context;

    public TimeChangedReceiver(Context c) {
        context = c;

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registers itself on creation; unregister() must be called to undo this.
        c.registerReceiver(this, f);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * The engine is fetched from the application at each change, so it is always the current one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AhaLog.d("Time changed: %s", intent.getAction());
        ((Aha) context.getApplicationContext()).getAhaEngine().onTimeChanged();
    }
}
