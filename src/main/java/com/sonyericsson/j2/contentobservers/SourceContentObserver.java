package com.sonyericsson.j2.contentobservers;

import android.database.ContentObserver;
import android.os.Handler;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaLog;

/**
 * Re-reads the events when the notification sources in the LWM change, since every event holds
 * the source it belongs to.
 */
public class SourceContentObserver extends ContentObserver {

    private final AhaEngine engine;

    /**
     * @param handler the handler onChange runs on
     * @param engine the engine whose event provider is refreshed
     */
    public SourceContentObserver(Handler handler, AhaEngine engine) {
        super(handler);
        this.engine = engine;
    }

    /**
     * Observes the source table and every row under it.
     */
    public void register() {
        engine.getContentResolver().registerContentObserver(Notification.Source.URI, true, this);
    }

    public void unregister() {
        engine.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        AhaLog.d("Sources changed");
        engine.getEventProvider().refresh();
    }
}
