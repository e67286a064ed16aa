package com.sonyericsson.j2.contentobservers;

import android.database.ContentObserver;
import android.os.Handler;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaLog;

/**
 * Re-reads the events when the events in the LWM change. The engine also dispatches a change
 * itself when the settings that filter events change.
 */
public class EventsContentObserver extends ContentObserver {

    private final AhaEngine engine;

    /**
     * @param handler the handler onChange runs on
     * @param engine the engine whose event provider is refreshed
     */
    public EventsContentObserver(Handler handler, AhaEngine engine) {
        super(handler);
        this.engine = engine;
    }

    /**
     * Observes the event table and every row under it.
     */
    public void register() {
        engine.getContentResolver().registerContentObserver(Notification.SourceEvent.URI, true, this);
    }

    public void unregister() {
        engine.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        AhaLog.d("Events changed");
        engine.getEventProvider().refresh();
    }
}
