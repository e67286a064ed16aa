/*
 * Sends text for a layout slot to the controlling Aea. onReceive reads a layout reference index
 * and a text string. It calls ControlAea.sendText only when the stack has a controller and the
 * sender is that controller; otherwise the intent is dropped without a log.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle send text.
 */

public class ControlSendTextReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlLevelAeaStack The instance of the control-level AEA stack.
     */
    public ControlSendTextReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // An absent index becomes -1. The text is null if its extra is missing, and it is passed
        // on without a check, leaving null handling to sendText.
        int layoutTextIndex = intent.getIntExtra("layout_reference", -1);
        String text = intent.getStringExtra("text_from extension");

        // Fetching and null-checking the controller before isControlling keeps an empty stack from
        // reaching sendText.
        ControlAea ctrlAea = mControlLevelAeaStack.getControllingAea();
        if (ctrlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            ctrlAea.sendText(layoutTextIndex, text);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.SEND_TEXT");
    }

}
