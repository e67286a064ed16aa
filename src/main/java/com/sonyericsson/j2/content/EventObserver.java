package com.sonyericsson.j2.content;

/**
 * Told by an EventProvider when the events of a Source change.
 */
public interface EventObserver {

    /**
     * One or more new unread events were added.
     * @param source the Source of the new events.
     */
    void onUnreadEventsAdded(Source source);

    /**
     * One or more old events were added or deleted.
     * @param source the Source whose events changed.
     */
    void onOldEventsAddedOrDeleted(Source source);

    /**
     * Every event of a Source was deleted.
     * @param source the Source whose events were deleted.
     */
    void onAllEventsDeleted(Source source);

    /**
     * The unread count of a Source changed.
     * @param source the Source whose unread count changed.
     */
    void onUnreadCountChanged(Source source);
}
