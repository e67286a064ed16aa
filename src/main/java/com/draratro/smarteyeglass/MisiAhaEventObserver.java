package com.draratro.smarteyeglass;

import android.content.Intent;

import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AhaEventObserver;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.NewEventsAea;
import com.sonyericsson.j2.content.Source;
import com.sonyericsson.j2.content.SourceProvider;

import java.util.ArrayList;

/**
 * Event observer that also plays a sound, can broadcast a state change, switches the accessory
 * between event and no-events levels, and refreshes the notification widget.
 */
public class MisiAhaEventObserver extends AhaEventObserver  {
    private final AhaSettings mAhaSettings;
    private final AccessoryState mAccessoryState;
    private final LevelSwitcher mLevelSwitcher;
    private final LayoutFunction mLayoutFunction;
    private int mLastNotifiedEventId;
    private final ExtensionHandler mExtensionHandler;

    public MisiAhaEventObserver(ConnectionController connectionController, AhaSettings ahaSettings, AccessoryState accessoryState,
                                 SourceProvider sourceProvider, EventProvider eventProvider,
                                 LevelSwitcher levelSwitcher, ExtensionHandler extensionHandler,
                                 LayoutFunction layoutFunction) {
        super(connectionController, ahaSettings, sourceProvider, eventProvider);
        mAccessoryState = accessoryState;
        mLevelSwitcher = levelSwitcher;
        mLayoutFunction = layoutFunction;
        // Restored from settings so events already reported before a restart are not reported
        // again.
        mLastNotifiedEventId = ahaSettings.getLastNotifiedEventId();
        mAhaSettings = ahaSettings;
        mExtensionHandler = extensionHandler;
    }

    @Override
    protected void notifyAccessory() {
        Source source = null;
        // The last notified id is passed as the query bound, so only events after it are fetched.
        ArrayList<Event> notifiableEvents =
                eventProvider.getLatestAddedUnreadEvents(100, getLastSyncedNotifiedEventId());
        // Only the first event whose source has notifications enabled triggers the sound and
        // broadcast. The loop stops after it, and its id is recorded.
        for (Event event : notifiableEvents) {
            source = event.getSource();
            if (source != null
                    && ahaSettings.isNotificationEnabled(source.getPackageName())) {
                int sentEventId = event.getLwmId();
                updateLastNotifiedEventId(sentEventId);

                // Extension: Make sound
                if( ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings().getBoolean( "state_change_sounds", false ) ){
                    MisiAha.playRawSound(MisiAha.SOUND_climb);
                }

                if( ((MisiStoredAhaSettings)mAhaSettings).getGeneralSettings().getBoolean( "send_state_change_to_smartwatch", false ) ) {
                    Intent state_intent = new Intent( "com.draratro.smarteyeglass.STATE_CHANGE" );
                    state_intent.putExtra("new_state", "Notification");
                    state_intent.putExtra("new_state_details", source.getName());
                    MisiAha.sendBroadcastIntent(state_intent);
                }

                break;
            }
        }

        // This loop covers every fetched event, including those from sources with notifications
        // off. It stops at the first one whose source matches the shown level.
        for (Event event : notifiableEvents) {
            AhaLog.d("checking if matching level, UnreadEvent:%s", event.getLwmId());
            source = event.getSource();
            boolean unreadEventShown = sendLevelInvalidateIfOnMatchingEventLevel(source);

            if (unreadEventShown) {
                break;
            }
        }


    }

    /**
     * Synchronized, and the id only moves forward. For example, with 40 stored, event 38 leaves it
     * at 40 and event 45 stores 45.
     */
    synchronized private void updateLastNotifiedEventId(int eventId) {
        if (mLastNotifiedEventId < eventId) {
            mLastNotifiedEventId = eventId;
            ahaSettings.setLastNotifiedEventId(mLastNotifiedEventId);
        }
    }

    private int getLastSyncedNotifiedEventId() {
        return (mLastNotifiedEventId);
    }

    /**
     * When a NewEventsAea has focus and the unread count is changed for a particular source.
     * @param source The source that got its unread events count changed.
     */
    @Override
    public void onUnreadCountChanged(Source source) {

        // Acts only while a NewEventsAea has focus and the accessory is not already on an event
        // level.
        if(mAccessoryState.getFocusedAea() instanceof NewEventsAea) {
            AhaLog.d("onUnreadCountChanged when NewEventsAea focused.");
            if (!mAccessoryState.isOnEventLevel()) {
                switchFromNoEventsControlToCorrespondingEventLevel(source);
            }
        }
    }

    /**
     * Called when old events were added or removed from a source. Both scenarios end up in same delegate call.
     * @param source The source of which the events were added or removed.
     */
    @Override
    public void onOldEventsAddedOrDeleted(Source source) {
        // The switch to the event level is tried first, and the reverse switch only if that one
        // did not happen. The level check runs only when neither switch occurred.
        if (!switchFromNoEventsControlToCorrespondingEventLevel(source)
                && !switchFromEventLevelToNoEventsControl(source)) {
            sendLevelInvalidateIfOnMatchingEventLevel(source);
        }
        // The notification widget is refreshed in every case, whether or not a level switch
        // occurred.
        mLayoutFunction.updateNotificationWidget(source);
    }

    /**
     * Switches to the corresponding event level if needed, updates the notification widget
     * and then continues with the normal flow.
     * @param source Will contain the source owning the added events.
     */
    @Override
    public void onUnreadEventsAdded(Source source) {
        // The level switch and widget update run before the base-class handling.
        switchFromNoEventsControlToCorrespondingEventLevel(source);
        mLayoutFunction.updateNotificationWidget(source);

        super.onUnreadEventsAdded(source);
    }

    /**
     * A source has had all its unread events deleted.
     * @param source Will contain the source owning the deleted events.
     */
    @Override
    public void onAllEventsDeleted(Source source) {
        // A level invalidate is checked only when no switch back to the no-events control
        // occurred.
        if (!switchFromEventLevelToNoEventsControl(source)) {
            sendLevelInvalidateIfOnMatchingEventLevel(source);
        }
        mLayoutFunction.updateNotificationWidget(source);
    }


    /**
     * Lets the level switcher switch from event level to no-event control for the given source.
     * @param source that will be used to determine if corresponding event level is affected.
     * @return true if switch occurs, false otherwise.
     */
    private boolean switchFromEventLevelToNoEventsControl(Source source) {
        return mLevelSwitcher.switchFromEventLevelToNoEventsControl(source);
    }


    /**
     * Lets the level switcher switch from no-event control to the corresponding event level
     * for the given source.
     * @param source that will be used to determine if corresponding event level level is affected.
     * @return true if switch occurs.
     */
    private boolean switchFromNoEventsControlToCorrespondingEventLevel(Source source) {
        return mLevelSwitcher.switchFromNoEventsControlToCorrespondingEventLevel(source);
    }

    /**
     * Returns true if on matching event level
     */
    protected boolean sendLevelInvalidateIfOnMatchingEventLevel(Source source) {
        // Returns true only when the event level is the base level, an Aea has focus, and one of
        // two conditions holds. Either the focused Aea is a NewEventsAea shown in the new-event
        // flow, or the source's package equals the focused package. This method only evaluates
        // that condition.
        boolean resultValue = true;
        Aea focusedAea = mAccessoryState.getFocusedAea();
        if (mAccessoryState.isEventLevelBaseLevel() && focusedAea != null) {
            // either NewEventsAea or Aea in event level
            boolean isNewEventsAeaShown = false;
            if (focusedAea instanceof NewEventsAea) {
                isNewEventsAeaShown = mAhaSettings.isAeaShownInNewEventFlow(focusedAea.getPackageName());

            }
            // A null source never matches. A non-null source must have a non-null package name.
            boolean isSourceValidAndSourceBelongsToCurrentEventLevel = source != null
                    && source.getPackageName().equals(focusedAea.getPackageName());
            if (!isNewEventsAeaShown && !isSourceValidAndSourceBelongsToCurrentEventLevel) {
               resultValue = false;
            }
        } else {
            resultValue = false;
        }
        return resultValue;
    }

}
