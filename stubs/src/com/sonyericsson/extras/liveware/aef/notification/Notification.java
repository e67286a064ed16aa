package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/*
 * Stand-in for com.sonyericsson.extras.liveware.aef.notification.Notification, the notification
 * contract of the Liveware Manager (SmartConnect) client API, which no registry serves. It holds
 * only what the app uses: the content URIs of the manager's notification sources and of their
 * events. The manager stand-in (stubs/run, com.sonyericsson.extras.liveware.standin.ManagerProvider)
 * serves these URIs.
 */
public final class Notification {

    private static final Uri BASE_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification");

    /** Notification sources of the extensions. */
    public interface Source {
        Uri URI = Uri.withAppendedPath(BASE_URI, "source");
    }

    /** Events joined with the source they belong to. */
    public interface SourceEvent {
        Uri URI = Uri.withAppendedPath(BASE_URI, "event");
    }
}
