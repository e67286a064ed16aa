/*
 * Drives the screen for a call being placed: it shows the outgoing-call prefix, the callee details
 * and a two-entry menu whose entry 0 cancels the call and whose entry 1 moves the call between
 * phone and device. The constructor asks the telephony control for the call number right away.
 * Inputs act only while the private State is PROCESSING; cancelling moves it away, but switching
 * keeps it, so the call can be moved back and forth. When the call connects,
 * startTelephoneCallLevel hands over to the ongoing-call screen, and a hang-up starts the hang-up
 * scene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ITelephonyControl;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class OutgoingCallLevel extends TelephonyBaseLevel {
    private enum State {
        PROCESSING, CANCEL, CANCELED, POST_PROCESSING;
    }

    private String textMenuAbort;
    private String textMenuPhone;
    private String textMenuDevice;
    /**
     * Matches the two action texts added in createCallScreen and sets which text ids
     * removeAllImageObjects clears.
     */
    private final int textMenuNum = 2;
    private State mState;

    public OutgoingCallLevel(AccessoryState accessoryState,
            LayoutFunction function, Context context, MisiImageFactory manager,
            boolean directionsOfDisplayOff, ITelephonyControl control) {
        super(accessoryState, function, context, manager, control);

        textMenuAbort = mContext.getString(R.string.telephony_menu_abort);
        textMenuPhone = mContext
                .getString(R.string.telephony_menu_switch_a_call_to_phone);
        textMenuDevice = mContext
                .getString(R.string.telephony_menu_switch_a_call_to_device);

        mDirectionsOfDisplayOff = directionsOfDisplayOff;
        mState = State.PROCESSING;
        mPhoneNumber = "";
        mDisplayName = "";
        mPrefix = mContext
                .getString(R.string.telephony_message_on_outgoing_call);
        mPrefixBlank = "   ";
        initialize(1, 0, 1, 0);

        // Called last, after every field this class uses has been set.
        control.requestCallNumber();
    }

    @Override
    public String getLogStr() {
        return "OutgoingCallLevel(index:" + Integer.toString(getJogCurrentPos())
                + ")";
    }

    @Override
    public String getSceneLogStr() {
        return "OutgoingCallLevel";
    }

    @Override
    public void onSceneChangeStart(boolean nextScene) {
        super.onSceneChangeStart(nextScene);
        if (nextScene) {
            mAccessoryState.setLevel(AccessoryState.MenuLevel.Telephone);
        }
    }

    @Override
    protected void createCallScreen() {
        addImageObject(createDisplayStateImage(mContext
                .getString(R.string.telephony_message_on_outgoing_call)));
        addImageObject(createPhoneInfoImage(mPhoneNumber, mDisplayName));
        addImageObject(createActionMenuFrame());
        addImageObject(createActionText(0, textMenuAbort));
        // The second entry names the other side: on DEVICE it shows the switch-to-phone text; with
        // any other value it shows the switch-to-device text.
        if (mTransfer == Transfer.DEVICE) {
            addImageObject(createActionText(1, textMenuPhone));
        } else {
            addImageObject(createActionText(1, textMenuDevice));
        }
    }

    @Override
    protected void addAction(int state) {
        // Same viewport moves as IncomingCallLevel: opposite shifts of 138 and -138 for event
        // pairs 4/5 and 22/23, with the state value passed as both first and third argument.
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
        AhaLog.d("OutgoingCallLevel onHostEvent cmd.getEventType() = "
                + cmd.getEventType());
        // These events only record the side; the entry 1 label keeps its old text until
        // createCallScreen runs again.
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
        AhaLog.d("### executeProcessForward() " + this + " : " + scene.toString());

        // Entry 1 leaves mState at PROCESSING, so the menu stays live after a switch; entry 0
        // moves it to CANCEL and ends input.
        if (mState == State.PROCESSING) {
            switch (scene.getJogCurrentPos()) {
                case 0:
                    abortOutgoingCall();
                    break;
                case 1:
                    switchCall();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void executeProcessBackward(Scene scene) {
        if (mState == State.PROCESSING) {
            abortOutgoingCall();
        }
    }

    @Override
    protected void executeProcessPushToTalk(Scene scene) {
        if (mState == State.PROCESSING) {
            // do nothing
        }
    }

    @Override
    protected void executeProcessPushToTalkLong(Scene scene) {
        // A long press switches sides whatever the cursor position.
        if (mState == State.PROCESSING) {
            switchCall();
        }
    }

    @Override
    protected void startTelephoneCallLevel(Scene scene) {
        AhaLog.d("### startTelephoneCallLevel() " + this + " : " + scene.toString());
        // POST_PROCESSING blocks further menu input before the ongoing-call screen starts.
        mState = State.POST_PROCESSING;
        startTelephoneCallOngoing();
    }

    @Override
    protected void postProcessingCallHangUp(Scene scene) {
        // The hang-up scene gets 3000 ms here against 10000 ms for an incoming call.
        mState = State.CANCELED;
        mLayoutFunction.startTelephoneCallHangup(mPrefixBlank,
                3000L, true, mDirectionsOfDisplayOff);
    }

    @Override
    protected void postProcessingTransferToPhone(Scene scene) {
        // Runs in any state, not only PROCESSING, and does nothing when the call is already on the
        // phone.
        if (mTransfer != Transfer.PHONE) {
            mTelephonyControl.transferToPhone();
            mTransfer = Transfer.PHONE;
            createCallScreen();
        }
    }

    @Override
    protected void postProcessingTransferToDevice(Scene scene) {
        // Example: with mTransfer PHONE, switchCall takes its else branch, calls transferToDevice,
        // records DEVICE and redraws the menu.
        if (mTransfer != Transfer.DEVICE) {
            switchCall();
        }
    }

    @Override
    protected void removeAllImageObjects() {
        // Same ids as IncomingCallLevel: 51, 52, 40 and 30 + i, here 30 and 31.
        removeImgObject(51);
        removeImgObject(52);
        removeImgObject(40);
        for (int i = 0; i < textMenuNum; i++) {
            removeImgObject(i + 30);
        }
    }

    @Override
    protected ImageObject createFullScreenMessage(String message) {
        // Id 10 at position 0,0, marked sticky.
        ImageObject foreground = new ImageObject(
                10,
                0,
                0,
                imageFactory.createTextDialog(message));
        foreground.setSticky(true);
        return foreground;
    }

    @Override
    protected void showFullScreenMessage(String message) {
        ImageObject foreground = createFullScreenMessage(message);
        // The add is bracketed by startRecordCommand and finishRecordCommand(true).
        startRecordCommand();
        addImageObject(foreground);
        finishRecordCommand(true);
    }

    private void abortOutgoingCall() {
        // Moving to CANCEL before the request means a repeated press is ignored.
        mState = State.CANCEL;
        mTelephonyControl.abortOutgoingCall();
    }

    private void switchCall() {
        // Flips mTransfer, sends the matching request, then redraws so the entry 1 label names the
        // new other side. Example: from DEVICE it calls transferToPhone, records PHONE and shows
        // the switch-to-device text.
        if (mTransfer == Transfer.DEVICE) {
            mTelephonyControl.transferToPhone();
            mTransfer = Transfer.PHONE;
        } else {
            mTelephonyControl.transferToDevice();
            mTransfer = Transfer.DEVICE;
        }
        createCallScreen();
    }
}
