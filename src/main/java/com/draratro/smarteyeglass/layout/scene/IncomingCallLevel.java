/*
 * Drives the on-glass screen for a ringing call: it draws the caller details with a two-entry menu
 * (take, reject), turns jog and button input into answer or reject requests on the
 * ITelephonyControl, and then reacts to the telephony outcome. A private State field gates every
 * input handler: inputs act only while it is PROCESSING, and every action moves it to another
 * state, so a second press cannot send a second request. Once the call is answered,
 * startTelephoneCallLevel shows the result and starts a 3000 ms timer, and a hang-up hands over to
 * the layout function's hang-up scene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ITelephonyControl;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class IncomingCallLevel extends TelephonyBaseLevel {
    /**
     * Only the constructor assigns PROCESSING and every other assignment leaves it; since the
     * field is private, an instance never returns to accepting input once it has acted.
     */
    private enum State {
        PROCESSING, ABORT, ABORTED, ANSWER_RINGING, POST_PROCESSING;
    }

    /**
     * Field initializers run after the super constructor returns, so mContext must already be set
     * there for these getString calls to work. Entry 0 answers and entry 1 rejects, matching the
     * jog positions handled in executeProcessForward.
     */
    private String[] textMenuArray = {
        mContext.getString(R.string.telephony_menu_take),
        mContext.getString(R.string.telephony_menu_reject) };
    private State mState;

    public IncomingCallLevel(AccessoryState accessoryState,
            LayoutFunction function, Context context, MisiImageFactory manager,
            boolean directionsOfDisplayOff, ITelephonyControl control) {
        super(accessoryState, function, context, manager, control);
        mDirectionsOfDisplayOff = directionsOfDisplayOff;
        mState = State.PROCESSING;
        mPhoneNumber = "";
        mDisplayName = "";
        mPrefix = context.getResources().getString(
                R.string.telephony_menu_incoming_call);
        // This blank prefix, not mPrefix, is the one later passed to startTelephoneCallHangup.
        mPrefixBlank = "     ";

        initialize(1, 0, 1, 0);
    }

    @Override
    public String getLogStr() {
        return "IncomingCallLevel(index:" + Integer.toString(getJogCurrentPos())
                + ")";
    }

    @Override
    public String getSceneLogStr() {
        return "IncomingCallLevel:";
    }

    @Override
    public void onSceneChangeStart(boolean nextScene) {
        super.onSceneChangeStart(nextScene);
        // The accessory menu level is set only when this scene is being entered, not when it is
        // being left.
        if (nextScene) {
            mAccessoryState.setLevel(AccessoryState.MenuLevel.Telephone);
        }
    }

    @Override
    protected void createCallScreen() {
        displayPhoneInfo(mPrefix, mPhoneNumber, mDisplayName);
        addImageObject(createActionMenuFrame());
        // Each text gets its array index, so the order of textMenuArray must stay in step with the
        // case numbers in executeProcessForward.
        for (int i = 0; i < textMenuArray.length; i++) {
            addImageObject(createActionText(i, textMenuArray[i]));
        }
    }

    @Override
    protected void addAction(int state) {
        // Event pairs 4/5 and 22/23 each register opposite MoveViewportAction shifts of 138 and
        // -138 (the same value as BUTTON_WIDTH in SceneConstants), with the state value passed as
        // both first and third argument.
        addAction(state, 4, state,
                new MoveViewportAction(0,
                        138, 0,
                        12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        addAction(state, 5, state,
                new MoveViewportAction(0,
                        -138,
                        0, 12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));

        addAction(state, 22, state,
                new MoveViewportAction(0,
                        138, 0,
                        12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        addAction(state, 23, state,
                new MoveViewportAction(0,
                        -138,
                        0, 12, MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
    }

    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        super.onHostEvent(scene, cmd);
        AhaLog.d("IncomingCallLevel onHostEvent cmd.getEventType() = "
                + cmd.getEventType());
        // Events 34 and 35 only record which side the call is on; nothing is redrawn here.
        switch (cmd.getEventType()) {
            case 34:
                mTransfer = Transfer.PHONE;
                break;

            case 35:
                mTransfer = Transfer.DEVICE;
                break;

            default:
                break;
        }
    }

    @Override
    protected void executeProcessForward(Scene scene) {
        // Example: with the cursor on position 1 the state becomes ABORT before rejectRingingCall
        // runs, so a repeated press finds the state no longer PROCESSING and is ignored.
        if (mState == State.PROCESSING) {
            AhaLog.d("Action Exec %d", scene.getJogCurrentPos());
            switch (scene.getJogCurrentPos()) {
                case 0:
                    mState = State.ANSWER_RINGING;
                    mTelephonyControl.answerRingingCall();
                    break;
                case 1:
                    mState = State.ABORT;
                    mTelephonyControl.rejectRingingCall();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void executeProcessBackward(Scene scene) {
        // Going back while ringing rejects the call, the same as choosing entry 1.
        if (mState == State.PROCESSING) {
            mState = State.ABORT;
            mTelephonyControl.rejectRingingCall();
        }
    }

    @Override
    protected void executeProcessPushToTalk(Scene scene) {
        // Push-to-talk answers directly, the same as choosing entry 0, whatever the cursor
        // position.
        if (mState == State.PROCESSING) {
            mState = State.ANSWER_RINGING;
            mTelephonyControl.answerRingingCall();
        }
    }

    @Override
    protected void executeProcessPushToTalkLong(Scene scene) {
        if (mState == State.PROCESSING) {
            // do nothing
        }
    }

    @Override
    protected void startTelephoneCallLevel(Scene scene) {
        // Runs regardless of the current state; POST_PROCESSING then blocks every further input
        // handler.
        mState = State.POST_PROCESSING;

        // When isStrOnlyOfNumber accepts the display name it is set to null before
        // showActionResult, and that null stays in mDisplayName afterwards.
        if (isStrOnlyOfNumber(mDisplayName)) {
            mDisplayName = null;
        }
        showActionResult(mPrefix, mPhoneNumber, mDisplayName, mContext
                .getString(R.string.telephony_menu_received));
        startTelephoneCallOngoingSceneTimer(3000L);
    }

    @Override
    protected void postProcessingCallHangUp(Scene scene) {
        // ABORTED keeps input blocked; the timer stop comes before the hand-over to the hang-up
        // scene, which gets 10000 ms here against 3000 ms in OutgoingCallLevel.
        mState = State.ABORTED;
        stopTelephonySceneTimer();
        mLayoutFunction.startTelephoneCallHangup(mPrefixBlank, 10000L, true,
                mDirectionsOfDisplayOff);
    }

    @Override
    protected void postProcessingTransferToPhone(Scene scene) {
        // Only records the side; unlike the outgoing level, no request is sent to
        // mTelephonyControl.
        mTransfer = Transfer.PHONE;
    }

    @Override
    protected void postProcessingTransferToDevice(Scene scene) {
        mTransfer = Transfer.DEVICE;
    }

    @Override
    protected void removeAllImageObjects() {
        // Clears ids 51, 52 and 40 plus 30 + i for each menu entry, so ids 30 and 31 with the two
        // entries.
        removeImgObject(51);
        removeImgObject(52);
        removeImgObject(40);
        for (int i = 0; i < textMenuArray.length; i++) {
            removeImgObject(i + 30);
        }
    }
}
