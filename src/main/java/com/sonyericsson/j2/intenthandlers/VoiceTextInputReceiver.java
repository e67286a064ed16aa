package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * Handles "Voice Text Input" enable intent.
 */
public class VoiceTextInputReceiver extends AeaIntentReceiverCheckPermission {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Creates the receiver for voice text input.
     *
     * @param aeaProvider
     * @param controlAeaStack
     */
    public VoiceTextInputReceiver(final AeaProvider aeaProvider, final ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(final Aea aea, final Intent intent) {
        //Determine if the icon should be displayed
        final boolean showIcon = (intent.getIntExtra("data", 0) == 0) ? false : true;

        // Any nonzero "data" extra means show the icon; a missing extra reads as 0 and hides it.
        // The command is queued only when the sender holds control.
        if (mControlAeaStack.isControlling(aea)) {
            //Create a control image with voice text input with the appropriate state
            CommandControlImage cmd = new CommandControlImage();
            cmd.setType(CommandControlImage.Type.ENABLE_VOICE_TEXT_INPUT);
            // Normalises the flag to 1 or 0, so a data value of 5 is sent as 1.
            cmd.setParamInt(showIcon ? 1 : 0);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);

        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Only this one action reaches onReceive.
        return new IntentFilter("com.draratro.smarteyeglass.control.VOICE_TEXT_INPUT_ENABLE");
    }

    @Override
    public String getPermission() {
        return "com.draratro.smarteyeglass.permission.VOICE_TEXT_INPUT";
    }
}
