package com.sonyericsson.j2;

import android.os.Handler;

import com.sonyericsson.j2.content.Aea;

import java.util.Date;
import java.util.List;

/**
 * Periodically refreshes the widget images of AEAs.
 */
public class WidgetRefreshHandler {

    /** Refresh interval in milliseconds. */
    private static final int MS_PER_MINUTE = 30000;

    /**
     * The list is kept, not copied, so changes the caller makes to it show up on the next refresh.
     */
    private final List<Aea> mWidgetList;

    private final Handler handler;

    /** Runnable that refreshes the widgets and reschedules itself. */
    private Runnable refreshWidgetsRunnable = new Runnable() {
        @Override
        public void run() {
            // Only AEAs that use the widget or notification API are refreshed.
            for (final Aea aea : mWidgetList) {
                if (aea.usesWidgetApi() || aea.usesNotificationApi()) {
                    aea.refreshWidgetImage();
                }
            }
            // Reschedules itself, so refreshing continues until stopRefreshing removes the pending
            // post.
            postDelayedRefreshWidgetsRunnable();
        }
    };

    /**
     * Creates a WidgetRefreshHandler.
     *
     * @param widgetList The AEAs whose widgets are refreshed.
     */
    public WidgetRefreshHandler(final List<Aea> widgetList) {
        this.mWidgetList = widgetList;
        // The Handler binds to the Looper of the constructing thread, which must have one;
        // refreshes then run on that thread.
        this.handler = new Handler();
    }

    /**
     * Post the runnable with a delay, that's exactly the time left until the next
     * refresh interval boundary.
     * At the moment the time is fixed for all apps.
     */
    private void postDelayedRefreshWidgetsRunnable() {
        // Aligns to wall-clock multiples of 30000 ms. For example, 12000 ms past a boundary gives
        // a delay of 18000 ms, and exactly on a boundary gives 30000 ms, never 0.
        final long msUntilNextMinute = MS_PER_MINUTE - (System.currentTimeMillis() % MS_PER_MINUTE);
        if (AhaLog.isLoggable()) {
            AhaLog.d("Current time: %s, TimeLeft until next widget refresh: %d ms", new Date().toString(),
                    msUntilNextMinute);
        }

        this.handler.postDelayed(this.refreshWidgetsRunnable, msUntilNextMinute);
    }

    /**
     * Starts refreshing widgets periodically.
     */
    public void startRefreshingEveryMinute() {
        // The first refresh runs at once; later ones fall on interval boundaries.
        this.handler.post(this.refreshWidgetsRunnable);
    }

    /**
     * Stops refreshing widget.
     */
    public void stopRefreshing() {
        this.handler.removeCallbacks(this.refreshWidgetsRunnable);
    }

}
