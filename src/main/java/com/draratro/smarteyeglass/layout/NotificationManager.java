/*
 * Listens to an EventProvider for newly added unread events and passes each matching event to
 * every registered NotificationEventObserver. The constructor subscribes this object to the
 * provider, so events can arrive as soon as construction ends. Observers are kept in registration
 * order with no duplicates, and they are called in that order.
 */
package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.AhaEventObserver;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.Source;

import java.util.ArrayList;
import java.util.LinkedList;

public class NotificationManager extends AhaEventObserver {

    private final String TAG = NotificationManager.class.getSimpleName();

    private LinkedList<NotificationEventObserver> mObserverList
            = new LinkedList<NotificationEventObserver>();

    protected final EventProvider mEventProvider;

    public NotificationManager(EventProvider eventProvider) {
        // Only the event provider is passed to the superclass; the other three arguments are null.
        super(null, null, null, eventProvider);
        mEventProvider = eventProvider;
        mEventProvider.addObserver(this);
    }

    protected void notifyAccessory() {
        // only logs
        AhaLog.d("[" + TAG + "] notifyAccessory called.");
    }

    /**
     * Called when unread events are added on the host device.
     * Notify this event to the registered scene as NotificationEvent.
     */
    @Override
    public void onUnreadEventsAdded(Source source) {
        AhaLog.d("[" + TAG + "] [onUnreadEventsAdded] source= " + source.toString());
        // Up to 100 latest added unread events are fetched. Only those whose source id equals the
        // reporting source's id are passed on, each event to each observer in turn.
        ArrayList<Event> originalEventList = eventProvider.getLatestAddedUnreadEvents(100);
        for (Event event : originalEventList) {
            if (event.getSource().getSourceId() == source.getSourceId()) {
                AhaLog.d("[" + TAG + "] [onUnreadEventsAdded] Notify observers. Event("
                        + event.getSource().getName() + ")");
                for (NotificationEventObserver observer : mObserverList ) {
                    AhaLog.d("[" + TAG + "] [onUnreadEventsAdded] Notify observers. to "
                            + observer.toString());
                    observer.onEventAdded(event);
                }
            }
        }
    }

    public void addObserver(NotificationEventObserver observer) {
        AhaLog.d("[" + TAG + "] [addObserver] observer= " + observer.toString());
        // indexOf compares with equals, so adding the same observer twice keeps a single entry.
        if (mObserverList.indexOf(observer) == -1) {
            mObserverList.addLast(observer);
        }
    }

    public void removeObserver(NotificationEventObserver observer) {
        AhaLog.d("[" + TAG + "] [removeObserver] observer= " + observer.toString());
        // Removing an observer that is not registered leaves the list unchanged.
        mObserverList.remove(observer);
    }

    public interface NotificationEventObserver {
        void onEventAdded(Event event);
    }

}
