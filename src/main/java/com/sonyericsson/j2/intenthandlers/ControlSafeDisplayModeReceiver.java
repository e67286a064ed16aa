/*
 * Passes a display-mode setting from the controlling Aea to the device queue. onReceive reads an
 * int mode from the intent. If the sender controls the stack, it builds a CommandControlImage of
 * type SET_SAFE_DISPLAY_MODE that carries that int, then enqueues it on the controller's control
 * image queue. Senders that are not controlling are dropped with a debug log.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle set safe display mode.
 */
public class ControlSafeDisplayModeReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     */
    public ControlSafeDisplayModeReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // The extra defaults to 0 when absent and is forwarded without a range check, so any int
        // the sender supplies ends up in the command.
        int safeDisplayMode = intent.getIntExtra("safe_display_mode", 0);
        if (mControlAeaStack.isControlling(aea)) {
            CommandControlImage command = new CommandControlImage();
            command.setType(CommandControlImage.Type.SET_SAFE_DISPLAY_MODE);
            // Type and int parameter are both set before the command is enqueued, so it enters the
            // queue complete.
            command.setParamInt(safeDisplayMode);

            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.SAFE_DISPLAY_MODE_SET_MODE");
    }
}
