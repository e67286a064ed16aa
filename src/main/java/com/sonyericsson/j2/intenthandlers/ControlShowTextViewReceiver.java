/*
 * Tells the controlling Aea which layout view to use for text. onReceive reads a layout reference
 * and calls setTextViewLayoutId on the controller when one exists and the sender is that
 * controller; otherwise nothing happens and nothing is logged.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlShowTextViewReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    public ControlShowTextViewReceiver(
            AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Defaults to -1 when the extra is missing and is forwarded unchanged.
        int textviewid = intent.getIntExtra("layout_reference", -1);
        ControlAea ctrlAea = mControlLevelAeaStack.getControllingAea();
        if (ctrlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            ctrlAea.setTextViewLayoutId(textviewid);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.TEXT_SHOW");
    }

}
