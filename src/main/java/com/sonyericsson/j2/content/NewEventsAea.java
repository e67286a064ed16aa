package com.sonyericsson.j2.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.R;
import com.sonyericsson.j2.SortSettings;

import java.util.LinkedList;
import java.util.List;

/**
 * Extension for showing event counters.
 */
public abstract class NewEventsAea extends BaseAea {
    /** This constant is the package name that is to be used internally. */
    public static final String PACKAGE_NAME = "com.sonyericsson.j2.newevents";

    private EventProvider eventProvider;
    private List<Event> readEvents;
    private final Handler handler;
    private final Context mContext;
    private final AhaSettings mAhaSettings;

    /**
     * Posted only through delayedWidgetImageUpdate, and runs on the handler's thread.
     */
    Runnable getUpdateWidgetImageRunner = new Runnable() {
        @Override
        public void run() {
            generateNewWidgetImage();
        }
    };

    /**
     * Initializes this Aea
     * @param name The human readable name of this Aea.
     * @param aeaPkgName
     * @param appLevelIconUri
     * @param apiUsageConfig
     * @param imageFactory Factory to use for creating widget images.
     * @param eventProvider Event provider for database access.
     * @param ahaIntentSender
     * @param accessoryState
     * @param context
     * @param iconUri
     * @param appSortSettings
     * @param ahaSettings
     */
    public NewEventsAea(String name, String aeaPkgName, String appLevelIconUri, ApiUsageConfig apiUsageConfig,
            AhaImageFactory imageFactory, EventProvider eventProvider, AhaIntentSender ahaIntentSender,
            AccessoryState accessoryState, Context context, String iconUri,
            SortSettings appSortSettings, AhaSettings ahaSettings) {
        super(0, apiUsageConfig, name, aeaPkgName, appLevelIconUri, null, null, null,
                imageFactory, ahaIntentSender, eventProvider, null, iconUri, appSortSettings);
        this.eventProvider = eventProvider;
        this.readEvents = new LinkedList<Event>();
        // Handler() binds to the Looper of the constructing thread, so this constructor must run
        // on a thread that has one.
        this.handler = new Handler();
        this.mContext = context;
        // Must stay after eventProvider is assigned, because the image reads the unread count and
        // first event from it.
        generateNewWidgetImage();
        mAhaSettings = ahaSettings;
    }

    @Override
    public int getTotalEventCount() {
        return getUnreadEventCount();
    }

    @Override
    public int getUnreadEventCount() {
        // Capped at 255, so 300 unread events report 255. getTotalEventCount returns the same
        // capped value.
        return Math.min(0xFF, eventProvider.getUnreadEventCount());
    }

    @Override
    public Event getEvent(int index) {
        return eventProvider.getUnreadEvent(index);
    }

    @Override
    public int getIndexOfFirstEventToShow() {
        return 0;
    }

    @Override
    protected EventObserver createEventObserver() {
        return new EventObserver() {
            @Override
            public void onUnreadEventsAdded(Source source) {
                NewEventsAea.this.onEventDataChanged(source);
            }

            @Override
            public void onAllEventsDeleted(Source source) {
                NewEventsAea.this.onEventDataChanged(source);
            }

            @Override
            public void onUnreadCountChanged(Source source) {
                NewEventsAea.this.onEventDataChanged(source);
            }

            @Override
            public void onOldEventsAddedOrDeleted(Source source) {
            }
        };
    }

    @Override
    public void onEventDataChanged(Source source) {
        // Only changes from sources shown in the new-event flow trigger a redraw.
        if (mAhaSettings.isAeaShownInNewEventFlow(source.getPackageName())) {
            delayedWidgetImageUpdate();
        } else {
            AhaLog.d("Skipped updating NewEvent widget, %s not in flow.", source);
        }
    }

    /**
     * Removing the pending runnable first merges bursts. Several changes within 100 ms give a
     * single redraw, 100 ms after the last change.
     */
    protected void delayedWidgetImageUpdate() {
        handler.removeCallbacks(getUpdateWidgetImageRunner);
        handler.postDelayed(getUpdateWidgetImageRunner, 100);
    }

    private void generateNewWidgetImage() {
        Event event = null;
        // With no unread events the factory gets a null event and a count of 0.
        if (getUnreadEventCount() > 0) {
            event = getEvent(getIndexOfFirstEventToShow());
        }

        AhaLog.d("Generating NewEvent widget image");

        Bitmap image = imageFactory.createNewEventsImage(event, getUnreadEventCount());
        setWidgetBitmap(image);
    }

    /**
     * Only collects events, and already-read ones are ignored. The list does not filter
     * duplicates. Nothing reaches the provider until executeMarkEventsAsRead.
     */
    @Override
    public void markEventAsRead(Event event) {
        if (!event.isRead()) {
            readEvents.add(event);
        }
    }

    /**
     * Sends everything collected in one batch, then empties the list. Each call therefore sends
     * only events collected since the previous call.
     */
    public void executeMarkEventsAsRead() {
        eventProvider.markEventsAsRead(readEvents);
        AhaLog.d("NewEventsAea marked %d events as read in LWM.", Integer.valueOf(readEvents
                .size()));
        readEvents.clear();
    }

    @Override
    public String getName() {
        return mContext.getString(R.string.new_events_extension_name);
    }

    @Override
    public void refreshWidgetImage() {
        generateNewWidgetImage();
    }

    @Override
    public int getDefaultSortOrder() {
        // High sort order.
        return -1;
    }

    @Override
    /* Use NoEventsAea which only controlling this AEA */
    public ControlAea getNoEvents() {
        // This control claims only packages shown in the new-event flow.
        return new NoEventsAea(this, imageFactory) {

            @Override
            public boolean isControlling(String pkgName) {
                return mAhaSettings.isAeaShownInNewEventFlow(pkgName);
            }

        };
    }

}
