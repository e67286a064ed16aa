package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * Handles an extension's request to stop controlling the accessory.
 */
public class ControlStopReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     * @param aeaProvider
     * @param controlAeaStack
     */
    public ControlStopReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    /**
     * Only the sender's own entry in the stack is stopped; a sender not in the stack changes
     * nothing.
     */
    @Override
    public void onReceive(Aea aea, Intent intent) {
        mControlAeaStack.stopAea(aea);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.STOP_REQUEST");
    }

}
