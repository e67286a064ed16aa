/*
 * Base for the telephony scenes. It routes host events to subclass hooks and builds the image
 * objects for the state line, contact line, menu frame and menu items. It also runs a one-shot
 * timer that either returns to the previous scene or starts the ongoing-call scene. Subclasses
 * call initialize from their constructor; it sets the jog state, clears the objects, and calls
 * their createCallScreen and addAction. Screen changes are grouped between startRecordCommand and
 * finishRecordCommand. Fields such as mTransfer, mPhoneNumber, mDisplayName and
 * mDirectionsOfDisplayOff are shared state: subclasses set them and the helpers here read them.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ITelephonyControl;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TelephonyBaseLevel extends Scene implements SceneConstants {

    /**
     * Tracks push-to-talk so that a release after a long press does not also trigger the
     * short-press action.
     */
    private enum PttState
    {
        PRESSED, LONG_PRESSED, RELEASED;
    }

    protected enum Transfer
    {
        PHONE, DEVICE;
    }

    protected Transfer mTransfer;
    protected String mPhoneNumber = "";
    protected String mDisplayName = "";
    protected ITelephonyControl mTelephonyControl = null;
    protected LayoutFunction mLayoutFunction = null;
    protected AccessoryState mAccessoryState = null;

    /**
     * Object ids. Menu items use OBJECT_ID_ACTION_BASE + index, so index 0 is 30 and index 1 is
     * 31.
     */
    protected final int OBJECT_ID_BACKGROUND = 50;
    protected final int OBJECT_ID_PHONE_STATE = 51;
    protected final int OBJECT_ID_NUMBER_NAME = 52;
    protected final int OBJECT_ID_MENU_FRAME = 40;
    protected final int OBJECT_ID_ACTION_BASE = 30;
    protected final int OBJECT_ID_FOREGROUND = 10;

    protected String mPrefix = "";
    protected String mPrefixBlank = "";

    /**
     * At most one timer is pending at a time, because both start methods cancel the previous one
     * first.
     */
    protected Timer mTimer = null;
    /**
     * new Handler() binds to the constructing thread's Looper, so timer callbacks are posted back
     * to that thread.
     */
    protected Handler mHandler = new Handler();

    protected final MisiTextLineImageFactory mTif;

    protected boolean mDirectionsOfDisplayOff = false;

    private PttState mPttState = PttState.RELEASED;

    public TelephonyBaseLevel(AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            ITelephonyControl telControl)
    {
        super(0,
                0,
                1,
                accessoryState,
                layoutFunction,
                imageFactory,
                context);
        mTelephonyControl = telControl;
        mLayoutFunction = layoutFunction;
        mAccessoryState = accessoryState;

        mTif = new MisiTextLineImageFactory(context);
    }

    /**
     * Order matters: the jog state is set before drawing, and the objects are cleared so
     * createCallScreen starts from empty. The arguments go to setState as level, min, max and pos.
     */
    protected void initialize(int level, int min, int max, int pos) {
        setState(level, min, max, pos);
        clearImageObjects();
        createCallScreen();
        addAction(level);
    }

    protected abstract void executeProcessForward(Scene src);
    protected abstract void executeProcessBackward(Scene src);
    protected abstract void executeProcessPushToTalk(Scene src);
    protected abstract void executeProcessPushToTalkLong(Scene src);
    protected abstract void startTelephoneCallLevel(Scene src);
    protected abstract void createCallScreen();
    protected abstract void addAction(int level);
    protected abstract void postProcessingCallHangUp(Scene src);
    protected abstract void postProcessingTransferToPhone(Scene src);
    protected abstract void postProcessingTransferToDevice(Scene src);
    protected abstract void removeAllImageObjects();

    @Override
    public void onHostEvent(Scene src, LayoutEventNotify requestInfo) {
        int type = requestInfo.getEventType();
        AhaLog.d("TelephonyBaseLevel::onHostEvent() eventType=%d", requestInfo.getEventType());
        // Event type 10 is dropped before the common handler sees it.
        if (type == 10) {
            return;
        }
        boolean enableCamera = false;
        // Common handling gets the first chance, with the camera disabled. A true result ends
        // processing here.
        if (execCommonOnHostNotify(requestInfo, enableCamera)) {
            return;
        }

        switch (requestInfo.getEventType()) {
        case 1:
            executeProcessForward(src);
            break;

        case 8:
            executeProcessBackward(src);
            break;

        // Push-to-talk pressed, released and long pressed
        case 11:
        case 12:
        case 36:
            // All three codes go through setPttStatus, which decides whether the short or the long
            // action runs.
            setPttStatus(src, type);
            break;

        case 33:
            // The call screen is redrawn first. The level change runs only when
            // getTelephoneCallState returns 2.
            createCallScreen();
            if (mLayoutFunction.getTelephoneCallState() == 2) {
                startTelephoneCallLevel(src);
            }
            break;

        case 30:
            postProcessingCallHangUp(src);
            break;
        case 34:
            postProcessingTransferToPhone(src);
            break;
        case 35:
            postProcessingTransferToDevice(src);
            break;
        default:
            break;
        }
    }

    private void setPttStatus(Scene src, int type) {
        switch (type) {
        case 11:
            mPttState = PttState.PRESSED;
            break;
        case 12:
            // Example: press (11) then release (12) runs the short action. Press, long press (36),
            // then release runs only the long action, because 36 leaves LONG_PRESSED and the
            // release skips.
            if (mPttState == PttState.PRESSED) {
                executeProcessPushToTalk(src);
            }
            mPttState = PttState.RELEASED;
            break;
        case 36:
            if (mPttState == PttState.PRESSED) {
                executeProcessPushToTalkLong(src);
            }
            mPttState = PttState.LONG_PRESSED;
            break;
        }
    }

    @Override
    public void onHfpNotify(LayoutHfpNotify hfpNotify)
    {

        mPhoneNumber = hfpNotify.getNumber();
        mDisplayName = hfpNotify.getName();

        // refreshBackgroundImage leaves its recording open, so finishRecordCommand here closes the
        // batch it started.
        displayPhoneInfo(mPrefix, mPhoneNumber, mDisplayName);
        finishRecordCommand(true);

        AhaLog.d("##### TelephonyBaseLevel onHfpNotify() " + mPhoneNumber + " : " + mDisplayName);
    }

    protected ImageObject createDisplayStateImage(String prefix)
    {
        String state = prefix;
        // The state line sits at (25, 19), above the contact line at (25, 47) and the action
        // message at (25, 75).
        ImageObject objState = new ImageObject(OBJECT_ID_PHONE_STATE, 25, 19, mTif.createTextLineImage(state, 352, 18, 18));
        objState.setSticky(true);
        return objState;
    }

    protected ImageObject createPhoneInfoImage(String phoneNumber, String displayName) {
        // Example: number 5551234 with name Bob gives the formatted number plus " : Bob". An empty
        // number with Bob gives Bob, and a number without a name gives the formatted number alone.
        // With neither, the unknown-name string is shown. Null and empty count alike.
        String contactInfoText = mContext.getResources().getString(R.string.telephony_message_unknown_name);
        if ((phoneNumber != null) && (phoneNumber.length() != 0)) {
            contactInfoText = PhoneNumberUtils.formatNumber(phoneNumber);
        }
        if ((phoneNumber != null) && (displayName != null) && (phoneNumber.length() != 0)
                && (displayName.length() != 0)) {
            contactInfoText = contactInfoText + " : " + displayName;
        }
        if ((displayName != null) && (displayName.length() != 0)
                && ((phoneNumber == null) || (phoneNumber.length() == 0))) {
            contactInfoText = displayName;
        }

        AhaLog.d("createPhoneInfoImage contactInfoText = " + contactInfoText + ";");

        ImageObject objNumber = new ImageObject(OBJECT_ID_NUMBER_NAME, 25, 47, mTif.createTextLineImage(contactInfoText, 352, 18, 18, Paint.Align.LEFT));
        objNumber.setSticky(true);
        return objNumber;
    }

    protected ImageObject createActionMenuFrame()
    {
        ImageObject objMenuFrame = new ImageObject(OBJECT_ID_MENU_FRAME,
                140,
                90,
                mTif.createTextMenuFrame(138, 35));
        objMenuFrame.setSticky(true);
        return objMenuFrame;
    }

    protected ImageObject createActionText(int index, String actionMenu) {
        ImageObject objActionMenu;
        // x = 138 * index + 144, so index 0 is at 144 (just inside the frame at 140) and index 1
        // is at 282. renderScreen sets the view x to 138 per jog position, so item 1 sits 144 from
        // the view at position 1.
        objActionMenu = new ImageObject(OBJECT_ID_ACTION_BASE + index, (138*index) + 140 + 4, 99, mTif.createTextLineImage(actionMenu, 130, 18, 18, Paint.Align.LEFT));
        objActionMenu.setSticky(false);
        return objActionMenu;
    }

    protected ImageObject createActionMessageText(int index, String actionMenu) {
        ImageObject objActionMenu;
        // Placed at (25, 75) at the full 352 width. At index 0 it shares id 30 with
        // createActionText.
        objActionMenu = new ImageObject(OBJECT_ID_ACTION_BASE + index, 25, 75, mTif.createTextLineImage(actionMenu, 352, 18, 18, Paint.Align.LEFT));
        objActionMenu.setSticky(false);
        return objActionMenu;
    }

    protected ImageObject createActionImage(int index, int imageId)
    {
        Bitmap canvasBmp = Bitmap.createBitmap(130, 18, Bitmap.Config.RGB_565);
        canvasBmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(canvasBmp);
        Bitmap imageBmp = BitmapFactory.decodeResource(mContext.getResources(), imageId);
        // Scales the image to 18 px high and keeps its aspect. Example: a 72x36 image gives factor
        // 0.5 and a 36x18 result, drawn at x (130 - 36) / 2 = 47 to centre it in the 130x18
        // canvas.
        float reduction = 18f / imageBmp.getHeight();
        int scaleWidth = (int) (imageBmp.getWidth() * reduction);
        int scaleHeight = (int) (imageBmp.getHeight() * reduction);
        Bitmap scaleBmp = Bitmap.createScaledBitmap(imageBmp, scaleWidth, scaleHeight, false);
        canvas.drawBitmap(scaleBmp, (130 - scaleWidth) / 2, 0, null);
        ImageObject objActionImage = new ImageObject(OBJECT_ID_ACTION_BASE + index, (138 * index) + 138 + 4, 99, new MisiImage(canvasBmp));
        objActionImage.setSticky(false);
        return objActionImage;
    }

    protected ImageObject createFullScreenMessage(String message)
    {
        // The base showFullScreenMessage removes the subclass objects first, so this dialog takes
        // their place.
        ImageObject objDialog = new ImageObject(OBJECT_ID_BACKGROUND, 0, 0, imageFactory.createTextDialog(message));
        objDialog.setSticky(true);
        return objDialog;
    }

    protected void showActionResult(String prefix, String phoneNumber, String displayName, String actionResult) {
        ImageObject objState = createDisplayStateImage(prefix);
        ImageObject objNumber = createPhoneInfoImage(phoneNumber, displayName);
        ImageObject objAction = createActionMessageText(0, actionResult);
        objAction.setSticky(true);

        // The removals and additions are recorded as one group between start and finish.
        startRecordCommand();
        removeAllImageObjects();
        addImageObject(objState);
        addImageObject(objNumber);
        addImageObject(objAction);
        finishRecordCommand(true);
    }

    protected void refreshBackgroundImage(String prefix, String phoneNumber, String displayName) {
        AhaLog.d("phoneNumber = " + phoneNumber + " displayName = " + displayName);
         ImageObject objState = createDisplayStateImage(prefix);
         ImageObject objNumber = createPhoneInfoImage(phoneNumber, displayName);
         // Recording is started but not finished here. Callers such as onHfpNotify call
         // finishRecordCommand afterwards.
         startRecordCommand();
         removeImgObject(OBJECT_ID_PHONE_STATE);
         removeImgObject(OBJECT_ID_NUMBER_NAME);
         addImageObject(objState);
         addImageObject(objNumber);
    }

    @Override
    public void renderScreen(boolean refresh)
    {
        // Example: jog position 1 sets view x to 138, one menu step.
        int sol = this.getJogCurrentPos();
        this.setViewPosX(sol * 138);
        super.renderScreen(refresh);
    }

    protected void showFullScreenMessage(String message)
    {
        ImageObject objDialog = createFullScreenMessage(message);

        startRecordCommand();
        removeAllImageObjects();
        addImageObject(objDialog);
        finishRecordCommand(true);
    }

    protected void displayPhoneInfo(String prefix, String phoneNumber, String displayName) {
        String dispNameTmp = displayName;
        // A name made only of digits and dashes, or an empty one, is dropped so the contact line
        // shows the number alone. str must not be null, since matches is called on it.
        if (isStrOnlyOfNumber(dispNameTmp)) {
            dispNameTmp = null;
        }
        refreshBackgroundImage(prefix, phoneNumber, dispNameTmp);
    }

    protected final boolean isStrOnlyOfNumber(String str)
    {
        return str.matches("[0-9-]*");
    }

    protected void startTelephoneCallOngoing() {
        // The current audio side is passed on as soundIsDevice.
        boolean soundIsDevice = (mTransfer == Transfer.DEVICE);

        // The display is turned on unless getDisplayStatus already returns 1.
        if (mAccessoryState.getDisplayStatus() != 1) {
            // Turn the display on
            getRenderer().sendCommand(new DisplayTurnOnOff(true));
        }

        boolean saveStack = false;
        mLayoutFunction.startTelephoneCallOngoing(saveStack, soundIsDevice, mDirectionsOfDisplayOff);
    }

    @Override
    protected boolean changeTelStatus(int status, boolean saveStack) {
        // Forwards the call with this scene's display-off setting added.
        return changeTelStatus_impl(status, saveStack, mDirectionsOfDisplayOff);
    }

    /**
     * Turn display off.
     */
    protected void displayTurnOff() {
        // Does nothing until a renderer is set.
        if (mRenderer != null) {
            mRenderer.sendCommand(new DisplayTurnOnOff(false));
        }
    }

    protected void startBackToPreviousSceneTimer(long delay)
    {
        // Cancels any pending timer first, so only one delayed action exists.
        stopTelephonySceneTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting through mHandler moves the
                // scene change onto mHandler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AhaLog.d("#### mRenderer = " + mRenderer);
                        // If no renderer is set when the delay ends, nothing happens.
                        if (mRenderer != null) {
                            if (mDirectionsOfDisplayOff) {
                                displayTurnOff();
                            }
                            mRenderer.backToPreviousScene();
                        }
                    }
                });
            }
        }, delay);
    }

    protected void stopTelephonySceneTimer()
    {
        if (mTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so it is dropped and the next
            // start creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    protected void startTelephoneCallOngoingSceneTimer(long delay)
    {
        stopTelephonySceneTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on mHandler's thread, like the return timer.
                        startTelephoneCallOngoing();
                    }
                });
            }
        }, delay);
    }
}
