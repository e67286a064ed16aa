/*
 * Wraps another EventProvider and keeps a small insertion-ordered map of single-event lookups,
 * while every other query, read-marking and observer call passes straight through to the wrapped
 * provider. The cache is emptied when refresh is called or when the settings report that an app
 * was enabled or disabled, so lookups after those points go back to the wrapped provider. Lookups
 * by package and index and unread lookups by index share one cache and are told apart only by the
 * shape of their keys.
 */
package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Event provider caching a limited number of events internally,
 * dropping the oldest inserted entry first.
 */
public class CachingEventProvider extends EventProvider {

    /**
     * The map is built with the default insertion order, not access order, so a cache hit does not
     * move its entry and eviction always drops the entry that was put first.
     */
    private static class EventCache extends LinkedHashMap<String,Event> {

        /**
         * The limit covers both kinds of keys together; after five puts, a sixth put evicts the
         * oldest, whichever lookup created it.
         */
        private static int MAX_CACHED_ENTRIES = 5;

        /** Generated serial id */
        private static final long serialVersionUID = 2764844822199323929L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String,Event> eldest) {
            // LinkedHashMap calls this after each put; once size reaches six it returns true and
            // the eldest entry is removed, so the map never holds more than five entries.
            return size() > MAX_CACHED_ENTRIES;
        }
    }

    private final EventProvider eventProvider;
    private final EventCache cachedEvents;

    /**
     * Create a caching event provider.
     * @param eventProvider to provide the events.
     * @param ahaSettings to invalidate caches.
     */
    public CachingEventProvider(final EventProvider eventProvider,
            final AhaSettings ahaSettings) {
        this.eventProvider = eventProvider;
        this.cachedEvents = new EventCache();
        // Of the settings callbacks, only app enable or disable clears the cache; the other
        // changes leave cached events in place.
        ahaSettings.addObserver(new AhaSettings.AhaSettingsObserver() {
            @Override
            public void onWidgetEnabledDisabled(String packageName) {
            }

            @Override
            public void onCallNotificationChanged() {
            }

            @Override
            public void onTtsLanguageChanged() {
            }

            @Override
            public void onShowAeaInNewEventFlowChanged(String packageName) {

            }

            @Override
            public void onAeaEnabledDisabled(String packageName) {
                cachedEvents.clear();
            }

        } );
    }

    @Override
    public void addObserver(final EventObserver eventObserver) {
        eventProvider.addObserver(eventObserver);
    }

    @Override
    public void removeObserver(final EventObserver eventObserver) {
        eventProvider.removeObserver(eventObserver);
    }

    @Override
    public Event getEvent(final String packageName, final int index) {
        // The key is the package name, a colon and the index; for example "com.example" and 3 give
        // "com.example:3".
        final String key = packageName + ":" + index;

        Event e = cachedEvents.get(key);

        // A null from the wrapped provider is stored too, but since get returns null for it, the
        // next call asks the wrapped provider again.
        if (e == null) {
            e = eventProvider.getEvent(packageName, index);
            cachedEvents.put(key, e);
        }

        return e;
    }

    @Override
    public Event getUnreadEvent(final int index) {
        // The key is just the index, for example 3 gives "3"; it has no colon, so it cannot match
        // a package-and-index key.
        final String key = String.valueOf(index);

        Event e = cachedEvents.get(key);

        if (e == null) {
            e = eventProvider.getUnreadEvent(index);
            cachedEvents.put(key, e);
        }

        return e;
    }

    @Override
    public int getIndexOfFirstEventToShow(final String packageName) {
        return eventProvider.getIndexOfFirstEventToShow(packageName);
    }

    @Override
    public int getIndexOfEvent(final Event event) {
        return eventProvider.getIndexOfEvent(event);
    }

    @Override
    public void refresh() {
        // The cache is cleared before the wrapped provider reloads, so no event fetched earlier is
        // returned after refresh.
        cachedEvents.clear();
        eventProvider.refresh();
    }

    @Override
    public int getTotalEventCount(final String packageName) {
        return eventProvider.getTotalEventCount(packageName);
    }

    @Override
    public int getTotalEventCount() {
        return eventProvider.getTotalEventCount();
    }

    @Override
    public int getUnreadEventCount(final String packageName) {
        return eventProvider.getUnreadEventCount(packageName);
    }

    @Override
    public int getUnreadEventCount() {
        return eventProvider.getUnreadEventCount();
    }

    /**
     * Marking an event as read does not touch the cache, so a cached Event object keeps being
     * returned until the cache is cleared or evicts it.
     */
    @Override
    public void markEventAsRead(final Event event) {
        eventProvider.markEventAsRead(event);
    }

    @Override
    public void markEventsAsRead(final List<Event> events) {
        eventProvider.markEventsAsRead(events);
    }

    @Override
    public Event getLatestAddedUnreadEvent() {
        return eventProvider.getLatestAddedUnreadEvent();
    }

    @Override
    public ArrayList<Event> getLatestAddedUnreadEvents(final int maxNbrOfEvents) {
        return eventProvider.getLatestAddedUnreadEvents(maxNbrOfEvents);
    }

    @Override
    public ArrayList<Event> getLatestAddedUnreadEvents(final int maxNbrOfEvents,
            final int maxId) {
        return eventProvider.getLatestAddedUnreadEvents(maxNbrOfEvents, maxId);
    }

    @Override
    public Event getEventById(final int eventLwmId) {
        return eventProvider.getEventById(eventLwmId);
    }

    @Override
    public boolean isEventDeleted(final int eventLwmId) {
        return eventProvider.isEventDeleted(eventLwmId);
    }

}
