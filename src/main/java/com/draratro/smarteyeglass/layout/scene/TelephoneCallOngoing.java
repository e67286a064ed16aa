/*
 * Runs the active-call screen: the caller's details, a menu frame and two menu items. Position 0
 * ends the call and position 1 moves the audio to the other side. mTransfer records where the
 * audio currently is and chooses the second item's text. switchCall flips mTransfer, tells
 * mTelephonyControl and redraws that item. mState gates input: only PROCESSING accepts user
 * actions, endCall moves to ENDING, and the hang-up event moves to POST_PROCESSING after
 * requesting the hang-up scene.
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

public class TelephoneCallOngoing extends TelephonyBaseLevel
{
    private static final int TEXT_MENU_NUM = 2;

    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so the initialize call below already sees these strings.
     */
    private String textMenuAbort = mContext.getString(R.string.telephony_menu_end_call);
    private String textMenuPhone = mContext.getString(R.string.telephony_menu_switch_a_call_to_phone);
    private String textMenuDevice = mContext.getString(R.string.telephony_menu_switch_a_call_to_device);

    private State mState = State.PROCESSING;

    private enum State
    {
        PROCESSING,
        ENDING,
        POST_PROCESSING;
    }

    public TelephoneCallOngoing(AccessoryState accessoryState,
            LayoutFunction layoutFunction,
            Context context,
            MisiImageFactory imageFactory,
            boolean soundIsDevice,
            boolean directionsOfDisplayOff,
            ITelephonyControl telControl)
    {
        super(accessoryState, layoutFunction, context, imageFactory, telControl);
        if (soundIsDevice) {
            mTransfer = Transfer.DEVICE;
        } else {
            mTransfer = Transfer.PHONE;
        }
        mDisplayName = layoutFunction.getTelName();
        mPhoneNumber = layoutFunction.getTelNumber();
        mDirectionsOfDisplayOff = directionsOfDisplayOff;
        mPrefix = context.getResources().getString(R.string.telephony_menu_call);
        // Ten spaces, later passed on as the hang-up scene's prefix.
        mPrefixBlank = "          ";

        // Jog range 0..1, starting at 0, with one position per menu item.
        initialize(1, 0, TEXT_MENU_NUM - 1, 0);
    }


    @Override
    public void buildScreen()
    {
        createCallScreen();
    }

    @Override
    protected void createCallScreen()
    {
        displayPhoneInfo(mPrefix, mPhoneNumber, mDisplayName);

        addImageObject(createActionMenuFrame());

        addImageObject(createActionText(0, textMenuAbort));
        // The second item offers the side the audio is not on. With the audio on the device it
        // offers the phone; otherwise it offers the device.
        if (mTransfer == Transfer.DEVICE) {
            addImageObject(createActionText(1, textMenuPhone));
        } else {
            addImageObject(createActionText(1, textMenuDevice));
        }
    }

    protected void refreshCallScreen()
    {
        ImageObject obj;
        if (mTransfer == Transfer.DEVICE) {
            obj = createActionText(1, textMenuPhone);
        } else {
            obj = createActionText(1, textMenuDevice);
        }
        // Item 1 has id 31 (30 + 1). The old image is removed by that id before the replacement is
        // added, so only one copy remains.
        removeImgObject(obj.getObjId());
        addImageObject(obj);
    }

    @Override
    protected void addAction(int level)
    {
        // Two event codes register a move with 138 and two with -138. This is the same 138-pixel
        // step that separates the menu items and that renderScreen uses.
        addAction(level, 4, level,
                new MoveViewportAction(0, 138, 0, 12, MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
        addAction(level, 5, level,
                new MoveViewportAction(0, -138, 0, 12, MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
        addAction(level, 22, level,
                new MoveViewportAction(0, 138, 0, 12, MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
        addAction(level, 23, level,
                new MoveViewportAction(0, -138, 0, 12, MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
    }

    @Override
    protected void executeProcessForward(Scene src)
    {
        if (mState != State.PROCESSING) {
            return;
        }
        AhaLog.d("Action Exec %d", src.getJogCurrentPos());
        // Position 0 is the first item and 1 the second; any other position does nothing.
        switch (src.getJogCurrentPos()) {
        case 0: // End
            endCall();
            break;
        case 1: // Switch
            switchCall();
            break;
        default:
            break;
        }
    }

    @Override
    protected void executeProcessBackward(Scene src)
    {
        if (mState != State.PROCESSING) {
            return;
        }

        // Backward always ends the call, whichever item is selected.
        endCall();
    }

    @Override
    protected void executeProcessPushToTalk(Scene src)
    {
        if (mState != State.PROCESSING) {
            return;
        }
    }

    @Override
    protected void executeProcessPushToTalkLong(Scene src)
    {
        if (mState != State.PROCESSING) {
            return;
        }

        switchCall(); // long press - Transfer toggle
    }

    @Override
    protected void startTelephoneCallLevel(Scene src)
    {
    }

    @Override
    protected void postProcessingCallHangUp(Scene src)
    {
        // Requests the hang-up scene with a 3000 ms delay and tap enabled. The state change that
        // follows makes this scene ignore any further input.
        mLayoutFunction.startTelephoneCallHangup(mPrefixBlank, 3000, true, mDirectionsOfDisplayOff);
        mState = State.POST_PROCESSING;
    }

    @Override
    protected void postProcessingTransferToPhone(Scene src)
    {
        // Acts only when the host reports a transfer this scene does not already reflect.
        // switchCall then also sends the transfer request and redraws item 1.
        if (mTransfer != Transfer.PHONE) {
            switchCall();
        }
    }

    @Override
    protected void postProcessingTransferToDevice(Scene src)
    {
        if (mTransfer != Transfer.DEVICE) {
            switchCall();
        }
    }

    @Override
    protected void removeAllImageObjects()
    {
        removeImgObject(OBJECT_ID_PHONE_STATE);
        removeImgObject(OBJECT_ID_NUMBER_NAME);
        removeImgObject(OBJECT_ID_MENU_FRAME);

        // Removes ids 30 and 31, one for each menu item.
        for (int i = 0; i < TEXT_MENU_NUM; i++)
            removeImgObject(OBJECT_ID_ACTION_BASE + i);
    }

    @Override
    public String getLogStr()
    {
        return "";
    }

    @Override
    public String getSceneLogStr()
    {
        return "TelephoneCallOngoing";
    }

    @Override
    protected ImageObject createFullScreenMessage(String message)
    {
        // Unlike the base version, this uses the foreground id 10. Its showFullScreenMessage keeps
        // the current objects, so the dialog is added over the call screen.
        ImageObject objDialog = new ImageObject(OBJECT_ID_FOREGROUND, 0, 0, imageFactory.createTextDialog(message));
        objDialog.setSticky(true);
        return objDialog;
    }

    @Override
    protected void showFullScreenMessage(String message)
    {
        ImageObject objDialog = createFullScreenMessage(message);

        startRecordCommand();
        addImageObject(objDialog);
        finishRecordCommand(true);
    }

    private void endCall() {
        // ENDING is set before the request, so input that arrives before the hang-up event is
        // ignored.
        mState = State.ENDING;
        mTelephonyControl.endCall();
    }

    private void switchCall() {
        AhaLog.d("switchCall() = " + mTransfer);
        if (mTransfer == Transfer.DEVICE) {
            mTelephonyControl.transferToPhone();
            mTransfer = Transfer.PHONE;
        } else {
            mTelephonyControl.transferToDevice();
            mTransfer = Transfer.DEVICE;
        }
        refreshCallScreen();
    }
}
