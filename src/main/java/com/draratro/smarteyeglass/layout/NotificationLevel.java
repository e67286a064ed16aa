/*
 * Shows notifications one at a time from a FIFO queue of BlinkAnimationAction objects. Each queued
 * action has a different source id. requestNotification queues an action and draws the icon, plus
 * in mask mode the display name, only when the queue was empty. startAction plays a sound and
 * hands the head action to the renderer. notifyTimeout drops the head, removes its images, and
 * then either turns the display off or draws and starts the next entry. onHostEvent handles host
 * events: type 1 turns the display on, opens the head source's extension screen if one exists,
 * clears the queue and ends the interrupt scene.
 */
package com.draratro.smarteyeglass.layout;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.action.BlinkAnimationAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.ImageScaler;
import com.sonyericsson.j2.content.PngDecoder;

import java.util.LinkedList;

public class NotificationLevel extends Scene {

    private final String TAG = NotificationLevel.class.getSimpleName();

    /**
     * Set by a type-1 host event; while true, notifyTimeout leaves the queue and the images alone.
     */
    protected boolean taped = false;

    /**
     * The head is the notification currently on screen; later entries wait for notifyTimeout to
     * draw them.
     */
    LinkedList<BlinkAnimationAction> mNotificationActionList = new LinkedList<BlinkAnimationAction>();

    protected final boolean isMaskMode;
    AccessoryState mAccessoryState;
    /**
     * Every notification reuses these two ids, so each icon and text replaces the previous one.
     */
    protected final int ICON_OBJID = 11, TEXT_OBJID = 12;
    protected final int ICON_SIZE = 52;

    public NotificationLevel(AccessoryState accessoryState, LayoutFunction layoutFunction,
            MisiImageFactory misiImageFactory, int maskMode, android.content.Context context){
        super(0, 0, 1 /* DisplayOff */, accessoryState, layoutFunction, misiImageFactory, context);
        // Mask mode is chosen when maskMode is 0; only then is the text line drawn and
        // invalidated.
        isMaskMode = (maskMode == 0);
        mAccessoryState = accessoryState;
        initialize();
    }

    protected void initialize() {
        // setup scene objects & state
        AhaLog.d("NotificationLevel: maskmode(%d)", maskMode);
        // State 1 matches the initial state passed to the Scene constructor.
        setState(1 /* DisplayOff */, 0, 0, 0);

    }

    /**
     * Get log info (scene-specific info)
     *
     * @return String Log information of the scene
     */
    public String getLogStr() {
        return "";
    }

    public String getSceneLogStr() {
        return "Notification(DisplayOff)";
    }

    public void startAction() {
        AhaLog.d("[" + TAG + "] [startAction]");

        if (isMaskMode) {
            // In mask mode the text object is invalidated before the action starts.
            invalidateImageObject(TEXT_OBJID);
        }
        if (!mNotificationActionList.isEmpty()) {
            playSoundEffect();
            // Only the head action is run; the others start one by one from notifyTimeout.
            mRenderer.runHostAppAction(mNotificationActionList.getFirst());
        }
    }

    public void playSoundEffect() {
        Renderer renderer = getRenderer();

        // Without a renderer no sound is sent.
        if (renderer != null) {
            renderer.sendCommand(
                    new com.sonyericsson.j2.commands.PlaySoundEffect(
                            com.sonyericsson.j2.commands.PlaySoundEffect.NOTIFICATION));
        }
    }

    /**
     * Notify the event of blink animation timeout.
     */
    public void notifyTimeout() {
        AhaLog.d("[" + TAG + "] [notifyTimeout]");

        if (!taped) {
            // Timeout
            mNotificationActionList.remove();
            AhaLog.d("[" + TAG + "] [notifyTimeout] mNotificationActionList.size= "
                    + mNotificationActionList.size());
            // Remove notification icon.
            startRecordCommand();
            // Both ids are removed even when no text image was added outside mask mode.
            removeImgObject(ICON_OBJID);
            removeImgObject(TEXT_OBJID);
            // Turn off the display
            if (mNotificationActionList.isEmpty()) {
                // The display is turned off only when the queue is empty after the head was
                // dropped.
                maker.addCommand(new com.sonyericsson.j2.commands.DisplayTurnOnOff(0));
            }
            finishRecordCommand(true);

            if (!mNotificationActionList.isEmpty()) {
                // Draw next icon and text(optional).
                startRecordCommand();
                Event event = mNotificationActionList.getFirst().getEvent();
                // The icon is decoded from the source's icon URI and scaled to 52 by 52 if needed.
                Bitmap icon = ImageScaler.scaleIfNecessary(
                        PngDecoder.decodeUriString(mContext, event.getSource().getIcon1()), 52, 52);

                // The icon goes at x 365, y 2 with alpha 0.
                ImageObject imgObj = new ImageObject(ICON_OBJID, 365, 2, new MisiImage(icon));
                imgObj.setAlpha(0);
                addImageObject(imgObj);
                if (isMaskMode) {
                    MisiTextLineImageFactory textLineFactory = new MisiTextLineImageFactory(mContext);
                    // The text line is 230 wide and right-aligned, and it is placed at x 131, so
                    // it ends at 361, just left of the icon at 365.
                    AhaImage textImage = textLineFactory.createTextLineImage(
                            event.getDisplayName(),
                            230, 20, 20,
                            230, 18,
                            Paint.Align.RIGHT);
                    imgObj = new ImageObject(TEXT_OBJID, 131, 18, textImage);
                    addImageObject(imgObj);
                }
                finishRecordCommand(true);
                // Running the new head keeps the cycle going: each timeout moves on by exactly one
                // notification.
                mRenderer.runHostAppAction(mNotificationActionList.getFirst());
            }

        }
    }

    /**
     * Handle the event notification from Host (phone)
     *
     * @param previousScene Scene instance
     * @param cmd LayoutEventNotify instance
     */
    public void onHostEvent(Scene previousScene, com.sonyericsson.j2.commands.LayoutEventNotify cmd) {
        int evtType = cmd.getEventType();
        AhaLog.d("[" + TAG + "] [onHostEvent] type=" + evtType);
        if (evtType == 1) {

            // After this is set, notifyTimeout no longer advances the queue.
            taped = true;
            // Switch on display.
            if (mAccessoryState.getDisplayStatus() == 2) {
                mRenderer.sendCommand(
                        new com.sonyericsson.j2.commands.DisplayTurnOnOff(1));
            }
            // Launch extension screen.
            if (!mNotificationActionList.isEmpty()) {
                // Check whether Aea has an extension screen, and open it if it exists.
                Aea aea = mLayoutFunction.getAea(
                        mNotificationActionList.getFirst().getEvent().getSource().getPackageName());
                if (aea != null) {
                    mLayoutFunction.createExtensionScreen(aea);
                }
                // Clearing the queue here drops every pending notification, not just the one
                // shown.
                cancelAllNotification();
            }
            // The interrupt scene ends on every type-1 event, even with an empty queue.
            mRenderer.finishInterruptScene();

        } else if (evtType == 8) {
            // Type 8 turns the display on and ends the interrupt scene, but it leaves the queue
            // and taped as they are.
            if (mAccessoryState.getDisplayStatus() == 2) {
                mRenderer.sendCommand(
                        new com.sonyericsson.j2.commands.DisplayTurnOnOff(1));
            }
            mRenderer.finishInterruptScene();
        } else if (evtType == 31) {
            // Types 31 and 32 clear the queue only when isTelEventEnable allows it; both then go
            // through the shared handler, as type 11 does.
            if (isTelEventEnable()) {
                cancelAllNotification();
            }
            execCommonOnHostNotify(cmd, true);
        } else if (evtType == 32) {
            if (isTelEventEnable()) {
                cancelAllNotification();
            }
            execCommonOnHostNotify(cmd, true);
        } else if (evtType == 11) {
            execCommonOnHostNotify(cmd, true);
        }
    }

    /**
     * Request to notify. If requesting event is already waiting, ignore it.
     *
     * @param event The notification event.
     */
    public void requestNotification(Event event) {
        int sourceId = event.getSource().getSourceId();
        AhaLog.d("[" + TAG + "] [requestNotification] sourceId= " + sourceId);

        // Deduplication goes by source id alone. For example, a second event from source 7 is
        // dropped while any action for source 7 is queued, even if its content differs.
        for (BlinkAnimationAction queuedAction : mNotificationActionList) {
            if (sourceId == queuedAction.getNotificationSourceId()) {
                // Same event is already queued. Ignore new event.
                AhaLog.d("[" + TAG + "] [requestNotification] Same notification is already queued.");
                return;
            }
        }

        BlinkAnimationAction action = new BlinkAnimationAction(ICON_OBJID, this, event);
        mNotificationActionList.add(action);
        AhaLog.d("[" + TAG + "] [requestNotification] mNotificationActionList.size= "
                    + mNotificationActionList.size() );
        // Only the first queued notification is drawn here; the others are drawn by notifyTimeout
        // when they reach the head.
        if (mNotificationActionList.size() == 1) {
            // If this is first notification event.
            Bitmap icon = ImageScaler.scaleIfNecessary(
                    PngDecoder.decodeUriString(mContext, event.getSource().getIcon1()), 52, 52);
            ImageObject imgObj = new ImageObject(ICON_OBJID, 365, 2, new MisiImage(icon));
            imgObj.setAlpha(0);
            addImageObject(imgObj);
            if (isMaskMode) {
                MisiTextLineImageFactory textLineFactory = new MisiTextLineImageFactory(mContext);
                AhaImage textImage = textLineFactory.createTextLineImage(
                        event.getDisplayName(),
                        230, 20, 20,
                        230, 18,
                        Paint.Align.RIGHT);
                imgObj = new ImageObject(TEXT_OBJID, 131, 18, textImage);
                addImageObject(imgObj);
            }
        }
    }

    private void cancelAllNotification() {
        if (!mNotificationActionList.isEmpty()) {
            // Only the head action is stopped, because only the head was ever run.
            mNotificationActionList.getFirst().stop();
            mNotificationActionList.clear();
            AhaLog.d("[" + TAG + "] [cancelAllNotification] mNotificationActionList.size= "
                    + mNotificationActionList.size());
        }
    }

}
