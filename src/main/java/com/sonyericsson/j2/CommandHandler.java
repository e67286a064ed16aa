package com.sonyericsson.j2;

import android.os.Handler;
import android.os.Message;

import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.EventProvider;

import java.util.LinkedList;

/**
 * Handles the commands/tasks from the AAE.
 */
public class CommandHandler extends Handler {

    /**
     * Protected so subclasses handling concrete commands can send replies and reach content and
     * settings.
     */
    protected final AhaCommandSender ahaCommandSender;
    protected final AeaProvider aeaProvider;
    protected final AhaImageFactory ahaImageFactory;
    protected final AccessoryState accessoryState;
    protected final AhaSettings ahaSettings;
    protected final AhaIntentSender ahaIntentSender;
    protected final EventProvider mEventProvider;

    /**
     * Observers are kept in add order and never removed; adding one twice notifies it twice.
     */
    private LinkedList<VersionCompatibilityObserver> versionCompatibilityObservers
        = new LinkedList<VersionCompatibilityObserver>();

    /**
     * The CommandHandler constructor.
     *
     * @param ahaCommandSender The command sender to use when sending response.
     * @param aeaProvider The content provider to use when querying content provider.
     * @param ahaImageFactory The image factory to use when converting raw data to files.
     * @param accessoryState The accessory state.
     * @param ahaSettings The aha settings object.
     * @param ahaIntentSender Used for sending intents from application.
     * @param eventProvider The event provider.
     */
    public CommandHandler(AhaCommandSender ahaCommandSender, AeaProvider aeaProvider,
            AhaImageFactory ahaImageFactory, AccessoryState accessoryState,
            AhaSettings ahaSettings, AhaIntentSender ahaIntentSender, EventProvider eventProvider) {
        this.ahaCommandSender = ahaCommandSender;
        this.aeaProvider = aeaProvider;
        this.ahaImageFactory = ahaImageFactory;
        this.accessoryState = accessoryState;
        this.ahaSettings = ahaSettings;
        this.ahaIntentSender = ahaIntentSender;
        this.mEventProvider = eventProvider;
    }

    /**
     * Does nothing here; messages are handled only where a subclass overrides this.
     */
    @Override
    public void handleMessage(Message msg) {
    }

    /* Version compatibility verification */
    public interface VersionCompatibilityObserver {
        void onVersionCompatibilityVerified();
    }

    /**
     * Adds a observer which will be called when version compatibility has been verified.
     * @param observer The observer.
     */
    public void addVersionCompatibilityObserver(VersionCompatibilityObserver observer) {
        versionCompatibilityObservers.add(observer);
    }

    /**
     * Runs each observer synchronously on the calling thread, in the order they were added.
     */
    protected void notifyVersionCompatibilityVerified() {
        for (VersionCompatibilityObserver o : versionCompatibilityObservers) {
            o.onVersionCompatibilityVerified();
        }
    }
}
