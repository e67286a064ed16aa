package com.sonyericsson.j2.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides events based on the notification events in the Liveware Manager.
 *
 * Events of extensions that are disabled in the settings are left out of every query. The unread
 * events of the new-event flow also leave out the extensions excluded from that flow. Events are
 * listed newest published first; the latest added events are listed by descending id.
 */
public class LwmEventProvider extends EventProvider {

    /**
     * Event columns, in the order the COLUMN_ indexes below read them. The id is qualified
     * because the source-event table joins sources and events, which both have an _id.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            "event._id",
            "sourceId",
            "title",
            "message",
            "publishedTime",
            "timeStamp",
            "readStatus",
            "display_name",
            "image_uri",
            "profile_image_uri",
            "contacts_reference"
    };

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SOURCE_ID = 1;
    private static final int COLUMN_TITLE = 2;
    private static final int COLUMN_MESSAGE = 3;
    private static final int COLUMN_PUBLISHED_TIME = 4;
    private static final int COLUMN_TIME_STAMP = 5;
    private static final int COLUMN_READ_STATUS = 6;
    private static final int COLUMN_DISPLAY_NAME = 7;
    private static final int COLUMN_IMAGE_URI = 8;
    private static final int COLUMN_PROFILE_IMAGE_URI = 9;
    private static final int COLUMN_CONTACTS_REFERENCE = 10;

    /**
     * Columns read when only the ids, sources and read states are needed. The id and source id
     * sit at the same indexes as in EVENT_PROJECTION.
     */
    private static final String[] STATE_PROJECTION = new String[] {
            "event._id",
            "sourceId",
            "readStatus"
    };

    private static final int STATE_COLUMN_READ_STATUS = 2;

    /** Newest published first; the id breaks ties so indexes stay stable between queries. */
    private static final String PUBLISHED_ORDER = "publishedTime DESC, event._id DESC";

    /** Latest added first. */
    private static final String ADDED_ORDER = "event._id DESC";

    /** The read status of a read event; any other value means unread. */
    private static final int READ = 1;

    private final AhaImageFactory imageFactory;
    private final ContentResolver contentResolver;
    private final SourceProvider sourceProvider;
    private final AhaSettings ahaSettings;

    /**
     * The events of each source as read by the last refresh, keyed by source id. Sources without
     * events are absent. Null until the first refresh.
     */
    private Map<Integer, SourceEvents> sourceEvents;

    /**
     * Initializes this provider.
     * @param imageFactory the factory the events create their images with.
     * @param contentResolver resolver used to reach the Liveware Manager.
     * @param sourceProvider provides the sources of the events.
     * @param ahaSettings tells which extensions are enabled and shown in the new-event flow, and
     *            stores the id of the last fetched event.
     */
    public LwmEventProvider(AhaImageFactory imageFactory, ContentResolver contentResolver,
            SourceProvider sourceProvider, AhaSettings ahaSettings) {
        this.imageFactory = imageFactory;
        this.contentResolver = contentResolver;
        this.sourceProvider = sourceProvider;
        this.ahaSettings = ahaSettings;
    }

    @Override
    public Event getEvent(String packageName, int index) {
        Filter filter = enabledEvents().and("packageName = ?", packageName);
        return queryEventAt(filter, PUBLISHED_ORDER, index);
    }

    @Override
    public Event getUnreadEvent(int index) {
        return queryEventAt(unreadEventsInFlow(), PUBLISHED_ORDER, index);
    }

    @Override
    public Event getEventById(int eventId) {
        Filter filter = new Filter().and("event._id = ?", String.valueOf(eventId));
        return queryEventAt(filter, null, 0);
    }

    @Override
    public int getTotalEventCount() {
        return queryCount(enabledEvents());
    }

    @Override
    public int getUnreadEventCount() {
        return queryCount(unreadEventsInFlow());
    }

    @Override
    public int getTotalEventCount(String packageName) {
        return queryCount(enabledEvents().and("packageName = ?", packageName));
    }

    @Override
    public int getUnreadEventCount(String packageName) {
        Filter filter = enabledEvents().and("packageName = ?", packageName)
                .and("readStatus != ?", String.valueOf(READ));
        return queryCount(filter);
    }

    /**
     * The index is the one getEvent takes for the package of the event's source.
     */
    @Override
    public int getIndexOfEvent(Event event) {
        String packageName = event.getSource().getPackageName();
        Filter filter = enabledEvents().and("packageName = ?", packageName);
        Cursor c = null;
        try {
            c = query(STATE_PROJECTION, filter, PUBLISHED_ORDER);
            while (c != null && c.moveToNext()) {
                if (c.getInt(COLUMN_ID) == event.getLwmId()) {
                    return c.getPosition();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * The first event to show is the newest unread event of the package. When every event is
     * read, it is the newest event, index 0.
     */
    @Override
    public int getIndexOfFirstEventToShow(String packageName) {
        Filter filter = enabledEvents().and("packageName = ?", packageName);
        Cursor c = null;
        try {
            c = query(STATE_PROJECTION, filter, PUBLISHED_ORDER);
            while (c != null && c.moveToNext()) {
                if (c.getInt(STATE_COLUMN_READ_STATUS) != READ) {
                    return c.getPosition();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    @Override
    public Event getLatestAddedUnreadEvent() {
        ArrayList<Event> events = getLatestAddedUnreadEvents(1);
        return events.isEmpty() ? null : events.get(0);
    }

    @Override
    public ArrayList<Event> getLatestAddedUnreadEvents(int preferedSize) {
        return queryEvents(unreadEvents(), ADDED_ORDER, preferedSize);
    }

    /**
     * @param preferedSize The largest number of events to return.
     * @param preferedOffset Only events with a larger id than this are returned, so passing the
     *            id of the last handled event gives the events added after it.
     */
    @Override
    public ArrayList<Event> getLatestAddedUnreadEvents(int preferedSize, int preferedOffset) {
        Filter filter = unreadEvents().and("event._id > ?", String.valueOf(preferedOffset));
        return queryEvents(filter, ADDED_ORDER, preferedSize);
    }

    @Override
    public void markEventAsRead(Event event) {
        markEventsAsRead(Collections.singletonList(event));
    }

    /**
     * Marks the events read in the Liveware Manager and in the given Event objects. Observers are
     * not called here; the Manager reports the change and the following refresh calls them.
     */
    @Override
    public void markEventsAsRead(List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        String[] ids = new String[events.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(events.get(i).getLwmId());
        }
        Filter filter = new Filter().and("event._id IN (" + placeholders(ids.length) + ")", ids);
        ContentValues values = new ContentValues();
        values.put("readStatus", READ);
        int updated = contentResolver.update(Notification.SourceEvent.URI, values,
                filter.getSelection(), filter.getSelectionArgs());
        AhaLog.d("Marked %d of %d events as read.", Integer.valueOf(updated),
                Integer.valueOf(ids.length));
        for (Event event : events) {
            event.setRead(true);
        }
    }

    /**
     * Re-reads the events and calls the observers for every source whose events changed since
     * the last refresh:
     * <ul>
     * <li>onUnreadEventsAdded when it has unread events with a larger id than the last fetched
     * event id, which the settings keep across restarts;</li>
     * <li>onAllEventsDeleted when it had events and now has none;</li>
     * <li>onOldEventsAddedOrDeleted when other events were added or some were deleted;</li>
     * <li>onUnreadCountChanged when its unread count changed.</li>
     * </ul>
     * The first refresh has nothing to compare with, so it only reports new unread events.
     */
    @Override
    public synchronized void refresh() {
        Map<Integer, SourceEvents> previous = sourceEvents;
        Map<Integer, SourceEvents> current = readSourceEvents();
        int lastFetchedEventId = ahaSettings.getLastFetchedEventId();
        int newestEventId = lastFetchedEventId;

        for (SourceEvents now : current.values()) {
            newestEventId = Math.max(newestEventId, now.getNewestEventId());
            boolean newUnreadEvents = now.hasUnreadEventsAfter(lastFetchedEventId);
            if (newUnreadEvents) {
                notifyObserverEventNewUnreadEventAdded(now.source);
            }
            if (previous == null) {
                continue;
            }
            SourceEvents before = previous.get(Integer.valueOf(now.sourceId));
            if (before == null) {
                before = new SourceEvents(now.sourceId, now.source);
            }
            if (now.hasOldEventsAddedOrDeleted(before, lastFetchedEventId)) {
                notifyObserversOldEventAddedOrDeleted(now.source);
            }
            if (now.unreadIds.size() != before.unreadIds.size()) {
                notifyObserversUnreadCountChanged(now.source);
            }
        }

        if (previous != null) {
            for (SourceEvents before : previous.values()) {
                if (!current.containsKey(Integer.valueOf(before.sourceId))) {
                    notifyObserversAllEventsDeleted(before.source);
                }
            }
        }

        if (newestEventId > lastFetchedEventId) {
            ahaSettings.setLastFetchedEventId(newestEventId);
        }
        sourceEvents = current;
    }

    /**
     * An event counts as deleted when the Liveware Manager no longer has it.
     */
    @Override
    public boolean isEventDeleted(int eventId) {
        return queryCount(new Filter().and("event._id = ?", String.valueOf(eventId))) == 0;
    }

    /**
     * Reads the id and read state of every event of the enabled extensions, grouped by source.
     * Each source is looked up once, through the source provider.
     */
    private Map<Integer, SourceEvents> readSourceEvents() {
        Map<Integer, SourceEvents> result = new HashMap<Integer, SourceEvents>();
        Cursor c = null;
        try {
            c = query(STATE_PROJECTION, enabledEvents(), null);
            while (c != null && c.moveToNext()) {
                Integer sourceId = Integer.valueOf(c.getInt(COLUMN_SOURCE_ID));
                SourceEvents events = result.get(sourceId);
                if (events == null) {
                    events = new SourceEvents(sourceId.intValue(),
                            sourceProvider.getSourceById(sourceId.intValue()));
                    result.put(sourceId, events);
                }
                events.add(c.getInt(COLUMN_ID), c.getInt(STATE_COLUMN_READ_STATUS) == READ);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * @return a filter leaving out the events of disabled extensions.
     */
    private Filter enabledEvents() {
        return new Filter().andNotIn("packageName", ahaSettings.getDisabledAeaPackageNames());
    }

    /**
     * @return a filter keeping the unread events of enabled extensions.
     */
    private Filter unreadEvents() {
        return enabledEvents().and("readStatus != ?", String.valueOf(READ));
    }

    /**
     * @return a filter keeping the unread events of enabled extensions shown in the new-event
     *         flow.
     */
    private Filter unreadEventsInFlow() {
        return unreadEvents().andNotIn("packageName",
                ahaSettings.getPackageNamesExcludedFromEventFlow());
    }

    private Cursor query(String[] projection, Filter filter, String sortOrder) {
        return contentResolver.query(Notification.SourceEvent.URI, projection,
                filter.getSelection(), filter.getSelectionArgs(), sortOrder);
    }

    private int queryCount(Filter filter) {
        Cursor c = null;
        try {
            c = query(STATE_PROJECTION, filter, null);
            return c != null ? c.getCount() : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @return the event at the given position of the query result, or null if there is none.
     */
    private Event queryEventAt(Filter filter, String sortOrder, int index) {
        Cursor c = null;
        try {
            c = query(EVENT_PROJECTION, filter, sortOrder);
            if (c != null && c.moveToPosition(index)) {
                return createEventFromCursorRow(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        AhaLog.d("No event at index %d.", Integer.valueOf(index));
        return null;
    }

    /**
     * @return at most maxCount events from the start of the query result.
     */
    private ArrayList<Event> queryEvents(Filter filter, String sortOrder, int maxCount) {
        ArrayList<Event> events = new ArrayList<Event>();
        Cursor c = null;
        try {
            c = query(EVENT_PROJECTION, filter, sortOrder);
            while (c != null && events.size() < maxCount && c.moveToNext()) {
                events.add(createEventFromCursorRow(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return events;
    }

    private Event createEventFromCursorRow(Cursor c) {
        Source source = sourceProvider.getSourceById(c.getInt(COLUMN_SOURCE_ID));
        return new Event(c.getInt(COLUMN_ID),
                source,
                c.getString(COLUMN_TITLE),
                c.getString(COLUMN_MESSAGE),
                c.getLong(COLUMN_PUBLISHED_TIME),
                c.getString(COLUMN_TIME_STAMP),
                c.getInt(COLUMN_READ_STATUS),
                c.getString(COLUMN_IMAGE_URI),
                c.getString(COLUMN_PROFILE_IMAGE_URI),
                imageFactory,
                c.getString(COLUMN_DISPLAY_NAME),
                c.getString(COLUMN_CONTACTS_REFERENCE));
    }

    /**
     * @return count question marks separated by commas, for example "?, ?, ?" for 3.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * A selection and its arguments, built clause by clause. Every value is passed as a selection
     * argument.
     */
    private static final class Filter {
        private final StringBuilder selection = new StringBuilder();
        private final ArrayList<String> args = new ArrayList<String>();

        /**
         * Adds a clause that must also hold.
         * @param clause the clause, with a question mark for each value.
         * @param values the values of the clause.
         * @return this filter.
         */
        Filter and(String clause, String... values) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(').append(clause).append(')');
            Collections.addAll(args, values);
            return this;
        }

        /**
         * Adds a clause leaving out the rows whose column has one of the values. An empty list
         * adds nothing.
         */
        Filter andNotIn(String column, List<String> values) {
            if (!values.isEmpty()) {
                and(column + " NOT IN (" + placeholders(values.size()) + ")",
                        values.toArray(new String[values.size()]));
            }
            return this;
        }

        String getSelection() {
            return selection.length() > 0 ? selection.toString() : null;
        }

        String[] getSelectionArgs() {
            return args.isEmpty() ? null : args.toArray(new String[args.size()]);
        }
    }

    /**
     * The ids of one source's events, and which of them are unread.
     */
    private static final class SourceEvents {
        private final int sourceId;
        private final Source source;
        private final Set<Integer> eventIds = new HashSet<Integer>();
        private final Set<Integer> unreadIds = new HashSet<Integer>();

        SourceEvents(int sourceId, Source source) {
            this.sourceId = sourceId;
            this.source = source;
        }

        void add(int eventId, boolean isRead) {
            eventIds.add(Integer.valueOf(eventId));
            if (!isRead) {
                unreadIds.add(Integer.valueOf(eventId));
            }
        }

        int getNewestEventId() {
            int newest = 0;
            for (Integer id : eventIds) {
                newest = Math.max(newest, id.intValue());
            }
            return newest;
        }

        boolean hasUnreadEventsAfter(int eventId) {
            for (Integer id : unreadIds) {
                if (id.intValue() > eventId) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Compares with the same source's events from before. New unread events, those with a
         * larger id than lastFetchedEventId, are reported separately and do not count here.
         */
        boolean hasOldEventsAddedOrDeleted(SourceEvents before, int lastFetchedEventId) {
            if (!eventIds.containsAll(before.eventIds)) {
                return true;
            }
            for (Integer id : eventIds) {
                boolean isNewUnread = unreadIds.contains(id) && id.intValue() > lastFetchedEventId;
                if (!before.eventIds.contains(id) && !isNewUnread) {
                    return true;
                }
            }
            return false;
        }
    }
}
