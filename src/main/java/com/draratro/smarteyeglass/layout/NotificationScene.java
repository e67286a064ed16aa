/*
 * A scene that subscribes to the NotificationManager while it is active, and turns each added
 * event into a request to the renderer to show the source's icon. The subscription is added on
 * host event 14 or when a scene change into this scene finishes. It is removed on host event 13 or
 * when a change away from it starts. Because addObserver skips duplicates, overlapping subscribe
 * triggers leave a single registration. onEventAdded stops early if there is no renderer, no
 * source or no decodable icon.
 */
package com.draratro.smarteyeglass.layout;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.smarteyeglass.KeyLogger;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.ImageScaler;
import com.sonyericsson.j2.content.PngDecoder;
import com.sonyericsson.j2.content.Source;

/**
 * Notification scene class
 */
public class NotificationScene extends Scene
implements NotificationManager.NotificationEventObserver
{

    private final String TAG = NotificationScene.class.getSimpleName();

    /**
     * Used to decode the source icon URI.
     */
    Context mContext;

    public NotificationScene(
            int initialViewPosX,
            int initialViewPosY,
            int initialState,
            AccessoryState accessoryState,
            LayoutFunction layout,
            MisiImageFactory imageFactory,
            Context context) {
        super(initialViewPosX, initialViewPosY, initialState, accessoryState, layout, imageFactory, context);
        mContext = context;
    }

    public void onHostEvent(Scene previousScene, com.sonyericsson.j2.commands.LayoutEventNotify cmd) {
        AhaLog.d("[" + TAG + "] [onHostEvent] cmd.getEventType()=" + cmd.getEventType());
        switch (cmd.getEventType()) {
            // Type 13 unsubscribes and type 14 subscribes; every other type is ignored.
            case 13:
                mLayoutFunction.getNotificationManager().removeObserver(this);
                break;
            case 14:
                mLayoutFunction.getNotificationManager().addObserver(this);
                break;
            default:
                break;
        }
    }

    @Override
    public String getLogStr() {
        return TAG;
    }

    public String getSceneLogStr() {
        return TAG;
    }


    /**
     *  onSceneChangeStart
     *      Execute when a scene change starts.
     */
    public void onSceneChangeStart(boolean newScene) {
        AhaLog.d("[" + TAG + "] [onSceneChangeStart] nextScene=" + newScene );
        // Only when leaving for another scene (newScene false) is the observer removed; the
        // newScene true case does nothing here.
        if (!newScene) {
            mLayoutFunction.getNotificationManager().removeObserver(this);
        }
    }

    /**
     *  onSceneChangeFinished
     *      Execute when a scene change has finished.
     */
    public void onSceneChangeFinished(boolean newScene) {
        AhaLog.d("[" + TAG + "] [onSceneChangeFinished] nextScene=" + newScene );
        // The observer is added only when this scene became the new one, which mirrors
        // onSceneChangeStart.
        if (newScene) {
            mLayoutFunction.getNotificationManager().addObserver(this);
        }
    }

    @Override
    public boolean isEventNotifiedScene() {
        return true;
    }

    /**
     * Display notification icon.
     * @param event : notification event
     */

    @Override
    public void onEventAdded(Event event) {
        AhaLog.d("[" + TAG + "] [onEventAdded] called.");

        // Events that arrive without a renderer are dropped, not queued.
        if (mRenderer == null) {
            AhaLog.d("[" + TAG + "] [onEventAdded] mRenderer is null.");
            return;
        }

        Source source = event.getSource();
        if (source == null) {
            AhaLog.d("[" + TAG + "] [onEventAdded] Source isn't set.");
            return;
        }

        // The icon is scaled to 52 by 52 only if needed. A null result ends handling before
        // anything is logged or requested.
        Bitmap icon = ImageScaler.scaleIfNecessary(
                PngDecoder.decodeUriString(mContext, source.getIcon1()), 52, 52);

        if (icon == null) {
            AhaLog.d("[" + TAG + "] [onEventAdded] Icon isn't set.");
            return;
        }
        KeyLogger keyLogger = mRenderer.getKeyLogger();
        // Key logging is optional and is skipped when the renderer has no logger.
        if (keyLogger != null) {
            keyLogger.logNotification(source.getName());
        }


        AhaLog.d("[" + TAG + "] [onEventAdded] request notifying.");
        // The renderer gets only the source id and the icon; the event itself is not passed on.
        mRenderer.requestNotification(event.getSource().getSourceId(), icon);
    }

}
