package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.connection.ConnectionController;

/**
 * AhaEventObserver notifies the accessory about new events while connected.
 */
public abstract class AhaEventObserver implements EventObserver {

    private final ConnectionController connController;
    protected final AhaSettings ahaSettings;
    protected final EventProvider eventProvider;
    protected final SourceProvider sourceProvider;

    /**
     * Constructor for AhaEventObserver.
     * @param connectionController object needed for observing server connection.
     * @param ahaSettings the settings
     * @param sourceProvider the source provider
     * @param eventProvider object needed for observing events.
     */
    public AhaEventObserver(ConnectionController connectionController, AhaSettings ahaSettings,
            SourceProvider sourceProvider, EventProvider eventProvider) {
        connController = connectionController;
        this.ahaSettings = ahaSettings;
        this.eventProvider = eventProvider;
        this.sourceProvider = sourceProvider;
    }

    /**
     * Only unread additions reach the accessory; the other event callbacks are ignored.
     */
    @Override
    public void onUnreadEventsAdded(Source source) {
        notifyAboutNewEvents();
    }

    @Override
    public void onOldEventsAddedOrDeleted(Source source) {
        // Do nothing
    }

    @Override
    public void onUnreadCountChanged(Source source) {
        // Do nothing
    }

    @Override
    public void onAllEventsDeleted(Source source) {
        // Do nothing
    }

    public void notifyAboutNewEvents() {
        // New events are pushed only while connected or connecting. Events arriving while
        // disconnected are not queued here.
        if (connController.isConnected() || connController.isConnecting()) {
            notifyAccessory();
        }
    }

    /**
     * Method used to create messages to appropriate services.
     */
    protected abstract void notifyAccessory();

}
