/*
 * Turns a standby-enter intent into a queued device command. When the control-level stack says the
 * sending Aea is controlling, onReceive wraps a StandbyRequest in a CommandWrapperControlImage and
 * enqueues it on that Aea's control image queue. Otherwise it only logs the sender's name. No
 * extras are read from the intent.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.StandbyRequest;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle request standby message.
 */

public class ControlRequestStandbyReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     */
    public ControlRequestStandbyReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        if (mControlAeaStack.isControlling(aea)) {
            CommandWrapperControlImage command = new CommandWrapperControlImage();
            command.addCommand(new StandbyRequest());
            // getControllingAea is not null-checked here, because isControlling returning true is
            // taken to mean a controller exists. The command is queued rather than sent at once,
            // so it goes out after commands enqueued earlier.
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.STANDBY_ENTER");
    }
}
