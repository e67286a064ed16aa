/*
 * Keeps the service's foreground status-bar notification in step with the accessory connection.
 * The constructor makes the service foreground with a startup notification. Later calls to
 * updateStatusText post a new notification under the same id, so the system replaces it instead of
 * adding a second one. Both paths build the notification the same way: the title is the device
 * marketing name, the icon follows the connection handler, the text follows the accessory state,
 * and a tap opens the main preferences activity. After disable, updates are ignored.
 */
package com.sonyericsson.j2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AhaNotification {
    /**
     * Set only by disable and never cleared, so one instance stops updating for good once its
     * service is shutting down.
     */
    private boolean isDisabled;

    /**
     * startForeground and notify share this id, which is what lets each status update replace the
     * foreground notification in place.
     */
    private static final int AHA_SERVICE_ID = 1;

    public AhaNotification(Aha aha, AhaService ahaService) {
        ahaService.startForeground(AHA_SERVICE_ID, createAhaStartupNotification(aha, ahaService));
    }

    private Notification createAhaNotification(Aha aha, Context context, String ticker, String content) {
        String title = aha.getLwmConfig().getDeviceConfig().getMarketingName();
        // The icon comes from the connection handler's state, while ticker and content come from
        // AccessoryState; the two are read separately.
        Notification note = new Notification(getResId(aha), ticker, System.currentTimeMillis());
        Intent i = aha.getMainPreferencesActivityIntent();
        // With SINGLE_TOP and CLEAR_TOP, a tap brings back an existing preferences activity
        // instead of stacking another copy on top of it.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        PendingIntent pi = PendingIntent.getActivity(context, 0,  i, 0);
        note.setLatestEventInfo(context, title, content, pi);
        // The flag is also set on notifications posted later through notify, so the replacement
        // stays marked as the foreground service's notification.
        note.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        return note;
    }

    private int getResId(Aha aha) {
        return aha.getAhaEngine().getConnectionControllerHandler().isConnected() ?
                aha.getIconResourceId() : aha.getDisconnectedIconResourceId();
    }

    private Notification createAhaStartupNotification(Aha aha, Context context) {
        AccessoryState accessoryState = aha.getAhaEngine().getAccessoryState();
        // The startup ticker is always the "started" text with the app name filled in, whatever
        // the connection state; only the content line reflects the connection.
        String ticker = String.format(context.getString(R.string.started_ticker_text),
                context.getString(R.string.app_name));
        String content = context.getString(getConnectionStatusTextId(accessoryState));
        return createAhaNotification(aha, context, ticker, content);
    }

    private Notification createAhaConnectionUpdateNotification(Aha aha, Context context) {
        AccessoryState accessoryState = aha.getAhaEngine().getAccessoryState();
        String ticker = getConnectionTickerText(context, accessoryState);
        String content = context.getString(getConnectionStatusTextId(accessoryState));
        return createAhaNotification(aha, context, ticker, content);
    }

    private String getConnectionTickerText(Context context, AccessoryState accessoryState) {
        int connectionTickerStringId = accessoryState.isConnected() ? R.string.connected_ticker_text :
                    R.string.disconnected_ticker_text;
        return String.format(context.getString(
                connectionTickerStringId),
                context.getString(R.string.app_name));
    }

    private int getConnectionStatusTextId(AccessoryState accessoryState) {
        return accessoryState.isConnected() ? R.string.connected_notification_content :
                R.string.disconnected_notification_content;
    }

    public void updateStatusText(Aha aha, Context context) {
        // Once disabled, an observer callback that fires during teardown does not post the
        // notification again after stopForeground removed it.
        if (!isDisabled) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(AHA_SERVICE_ID, createAhaConnectionUpdateNotification(aha, context));
        }
    }

    /**
     * Disable this notification.
     * <p>
     * Effectively stopping it from updating the status.
     */
    public void disable() {
        isDisabled = true;
    }
}
