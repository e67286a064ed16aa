package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * Handles an extension's request to start controlling the accessory.
 */
public class ControlStartReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     * @param aeaProvider
     * @param controlAeaStack
     */
    public ControlStartReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    /**
     * The stack decides whether the sender may take over from the controlling Aea.
     */
    @Override
    public void onReceive(Aea aea, Intent intent) {
        mControlAeaStack.startAea(aea);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.START_REQUEST");
    }

}
