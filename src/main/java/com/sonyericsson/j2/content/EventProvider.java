package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all events and is responsible for providing paging info for events.
 */
public abstract class EventProvider {

    /**
     * All EventObservers registered to this EventProvider.
     * Access is guarded by the synchronized methods of this class.
     */
    private final ArrayList<EventObserver> observers = new ArrayList<EventObserver>();

    /**
     * Add an Observer to the EventProviders observer list. This method is thread safe.
     * @param o An EventObserver to add.
     */
    public synchronized void addObserver(final EventObserver o) {
        // Duplicates are not rejected. An observer added twice is notified twice per event, and
        // one removeObserver call removes only one of the entries.
        observers.add(o);
    }

    /**
     * Remove an Observer from the EventProviders observer list. This method is thread safe.
     * @param o An EventObserver to remove.
     */
    public synchronized void removeObserver(final EventObserver o) {
        // ArrayList.remove(Object) removes only the first equal entry. Removing an observer that
        // was never added does nothing.
        observers.remove(o);
    }
    
    /**
     * Notify all observers that there is a new unread event. This method is thread safe.
     * @param source The Source of the new event.
     */
    protected synchronized void notifyObserverEventNewUnreadEventAdded(final Source source) {
        // A null source is logged and dropped, so no observer is called for it. The same guard in
        // every notify method means observers never receive a null Source.
        if (invalidSource(source)) {
            return;
        }
        // Observers run on the calling thread while this provider's monitor is held. Monitors are
        // reentrant, so a callback that calls addObserver or removeObserver changes the list
        // during this loop, and the iterator then throws ConcurrentModificationException. A
        // callback that waits on another thread that needs this monitor blocks both threads.
        for (final EventObserver obs : this.observers) {
            // The log line uses each observer's toString, so observers should override it with a
            // readable name.
            AhaLog.d("Notifying observer: %s", obs.toString());
            obs.onUnreadEventsAdded(source);
        }
    }
    
    /**
     * Notify all observer that one or more old events have been added or deleted.
     * @param source The source whose event amount changed.
     */
    protected synchronized void notifyObserversOldEventAddedOrDeleted(final Source source) {
        if (invalidSource(source)) {
            return;
        }
        for (final EventObserver obs : observers) {
            obs.onOldEventsAddedOrDeleted(source);
        }
    }
    
    /**
     * Notify all observers that every event from a specific source has been deleted.
     * @param source The Source from which every Event has been deleted.
     */
    protected synchronized void notifyObserversAllEventsDeleted(final Source source) {
        if (invalidSource(source)) {
            return;
        }
        for (final EventObserver obs : observers) {
            obs.onAllEventsDeleted(source);
        }
    }
    
    /**
     * Notify all observers that the unread count of a source has changed.
     * @param source The Source of which unread count changed.
     */
    protected synchronized void notifyObserversUnreadCountChanged(final Source source) {
        if (invalidSource(source)) {
            return;
        }
        for (final EventObserver obs : observers) {
            obs.onUnreadCountChanged(source);
        }
    }
    
    /**
     * Check if a source is invalid.
     * @param source The Source to check whether or not is is invalid.
     * @return true if the source is invalid, false if it is valid.
     */
    private boolean invalidSource(final Source source) {
        // Null is the only case treated as invalid. Any non-null Source passes.
        if (source == null) {
            AhaLog.d("Invalid source detected.");
            return true;
        }
        return false;
    }
    
    /**
     * Get an Event from an Application.
     * Index is global, so if your're at some application and the events
     * from that app starts at x, you can get the y:th event by requesting index x + y.
     * @param packageName The package name of the requested Events Application.
     * @param index The index of the Event, where 0 is the first Event.
     * @return The Event at the given index.
     */
    public abstract Event getEvent(final String packageName, final int index);
    
    /**
     * @param index The total index of the unread Event
     * @return The Event at the given index.
     */
    public abstract Event getUnreadEvent(final int index);
    
    /**
     * @param eventId The Events Id.
     * @return The Event with the given Id.
     */
    public abstract Event getEventById(final int eventId);

    /**
     * Get the total amount of Events.
     * @return The total amount of Events.
     */
    public abstract int getTotalEventCount();
    
    /**
     * Get the amount of unread Events.
     * @return The amount of unread Events.
     */
    public abstract int getUnreadEventCount();

    /**
     * Get the amount of Events from a specific Application.
     * @param packageName The package name of the requested Events Application.
     * @return The amount of Events.
     */
    public abstract int getTotalEventCount(final String packageName);

    /**
     * Get the amount of unread Events from a specific source.
     * @param packageName The package name of the requested Events Application.
     * @return The amount of Events from the given source.
     */
    public abstract int getUnreadEventCount(final String packageName);
    
    /**
     * Get the index of a specific Event. Returns -1 if it is not found.
     * @param event The Event of which to get the index.
     * @return The index of the Event, or -1 if not found.
     */
    public abstract int getIndexOfEvent(final Event event);
    
    /**
     * @param packageName The package name of the requested Events Application.
     * @return The index of weather the user has been looking at last for a given source.
     */
    public abstract int getIndexOfFirstEventToShow(final String packageName);

    /**
     * @return The Latest Event we have been notified of.
     */
    public abstract Event getLatestAddedUnreadEvent();

    /**
     * @param preferedSize The preferred size of the event collection.
     * @return The last latest events that have been added.
     */
    public abstract ArrayList<Event> getLatestAddedUnreadEvents(final int preferedSize);

    /**
     * @param preferedSize The preferred size of the event collection.
     * @param preferedOffset The preferred offset from the end of the collection.
     * @return The last latest events that have been added.
     */
    public abstract ArrayList<Event> getLatestAddedUnreadEvents(int preferedSize, int preferedOffset);


    /**
     * Mark the given Event as read.
     * @param event Event to mark as read.
     */
    public abstract void markEventAsRead(final Event event);
    
    /**
     * Mark the list of Event as read.
     * @param events List of Event to mark as read.
     */
    public abstract void markEventsAsRead(final List<Event> events);
    
    /**
     * Refresh the EventProvider.
     */
    public abstract void refresh();
    
    /**
     * Return whether the event has been recently deleted (but it may not yet have been physically removed) or not.
     * @param eventId  int, Id of event to check.
     * @return True if recently deleted.
     */
    public abstract boolean isEventDeleted(int eventId);
}
