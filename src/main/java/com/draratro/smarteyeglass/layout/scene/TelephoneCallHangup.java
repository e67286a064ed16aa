/*
 * Shows the end-of-call screen with the caller's details and a finish message, then returns to the
 * previous scene after a delay. The constructor reads the name and number from the LayoutFunction,
 * builds the screen through initialize, and starts the base-class return timer. Event type 336
 * cancels that timer. A forward event also cancels it when tap operation is enabled, then
 * optionally turns the display off and returns at once.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ITelephonyControl;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class TelephoneCallHangup extends TelephonyBaseLevel
{
    /**
     * When false, forward events are ignored and only the timer leaves the scene.
     */
    boolean mWithTapOperation = false;

    /***
     * @param accessoryState
     * @param layoutFunction
     * @param context
     * @param imageFactory
     * @param prefixBlank
     * @param delay
     *            [msec]
     * @param withTapOperation
     * @param directionsOfDisplayOff
     *            Set true to turn display off after tap operation.
     * @param telControl
     */
    public TelephoneCallHangup(AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            String prefixBlank,
            long delay,
            boolean withTapOperation,
            boolean directionsOfDisplayOff,
            ITelephonyControl telControl)
    {
        super(accessoryState, layoutFunction, context, imageFactory, telControl);
        mDisplayName = layoutFunction.getTelName();
        mPhoneNumber = layoutFunction.getTelNumber();
        mPrefixBlank = prefixBlank;
        mWithTapOperation = withTapOperation;
        mDirectionsOfDisplayOff = directionsOfDisplayOff;
        // The jog range here is a single position (0..0), so renderScreen keeps the view at x 0.
        // initialize also draws the screen through createCallScreen before the timer starts.
        initialize(1, 0, 0, 0);

        // Must come after initialize. When the delay ends, the callback runs on mHandler's thread
        // and returns to the previous scene, turning the display off first if
        // mDirectionsOfDisplayOff is set.
        startBackToPreviousSceneTimer(delay);
    }

    @Override
    protected void createCallScreen()
    {
        displayPhoneInfo(mPrefix, mPhoneNumber, mDisplayName);

        // Action message
        ImageObject objAction = createActionMessageText(0, mContext.getString(R.string.telephony_menu_finish));
        objAction.setSticky(true);
        addImageObject(objAction);
    }

    @Override
    protected void addAction(int state)
    {
    }

    @Override
    public void onHostEvent(Scene src, LayoutEventNotify cmd)
    {
        super.onHostEvent(src, cmd);
        // The base handling runs first. Afterwards event type 336 only cancels the pending return,
        // so the scene stays on screen until a forward event.
        if (cmd.getEventType() == 336) {
            stopTelephonySceneTimer();
        }
    }

    @Override
    protected void executeProcessForward(Scene src)
    {
        if (mWithTapOperation) {
            // The timer is cancelled first so it cannot call backToPreviousScene a second time
            // after this direct return.
            stopTelephonySceneTimer();
            if (mDirectionsOfDisplayOff) {
                displayTurnOff();
            }
            mRenderer.backToPreviousScene();
        }
    }

    @Override
    protected void executeProcessBackward(Scene src)
    {
    }

    @Override
    protected void executeProcessPushToTalk(Scene src)
    {
    }

    @Override
    protected void executeProcessPushToTalkLong(Scene src)
    {
    }

    @Override
    protected void startTelephoneCallLevel(Scene src)
    {
    }

    @Override
    protected void postProcessingCallHangUp(Scene src)
    {
    }

    @Override
    protected void postProcessingTransferToPhone(Scene src)
    {
    }

    @Override
    protected void postProcessingTransferToDevice(Scene src)
    {
    }

    @Override
    protected void removeAllImageObjects()
    {
        // Only three objects exist here: the state line, the contact line and the single message
        // at index 0 (id 30).
        removeImgObject(OBJECT_ID_PHONE_STATE);
        removeImgObject(OBJECT_ID_NUMBER_NAME);
        removeImgObject(OBJECT_ID_ACTION_BASE);
    }

    @Override
    public String getLogStr()
    {
        return "";
    }

    @Override
    public String getSceneLogStr()
    {
        return "TelephoneCallHangup";
    }
}
