/*
 * Relays a screen state change from the controlling Aea. onReceive reads an int state. If the
 * sender is controlling, it wraps an OpenAppSetScreenstate built from that state in a
 * CommandWrapperControlImage and enqueues it on the controller's control image queue. Unlike
 * several receivers here, it extends AeaIntentReceiver directly.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.OpenAppSetScreenstate;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle set screen state.
 */
public class ControlSetScreenStateReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     */
    public ControlSetScreenStateReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // An absent extra yields state 0, which is still wrapped and queued for a controlling
        // sender. The value is not validated here.
        int state = intent.getIntExtra(
                "screen_state", 0);
        if (mControlAeaStack.isControlling(aea)) {
            CommandWrapperControlImage command = new CommandWrapperControlImage();
            command.addCommand(new OpenAppSetScreenstate(state));
            // The queue is reached through getControllingAea without a null check, relying on
            // isControlling having returned true.
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored screen set state screen state intent from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
    }

}
