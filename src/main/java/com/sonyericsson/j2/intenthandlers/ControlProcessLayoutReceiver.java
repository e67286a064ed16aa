/*
 * Forwards a layout-processing intent to the controlling AEA. onReceive reads a layout resource
 * id, an array of layout data and a transition type from the intent. It passes all three to
 * ControlAea.setLayout, but only when the stack reports the sender as the controller.
 * getIntentFilter supplies the single action this receiver listens for.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle process layout.
 */

public class ControlProcessLayoutReceiver extends AeaIntentReceiver {

    /**
     * Shared stack that is consulted on every intent to find the controlling AEA and check that
     * the sender is that AEA.
     */
    private final ControlLevelAeaStack mControlLevelAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlLevelAeaStack The instance of the control-level AEA stack.
     */
    public ControlProcessLayoutReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Missing int extras fall back to -1 and are passed on unchanged, so setLayout sees -1
        // when the sender gave no layout id or transition type.
        int layoutResId = intent.getIntExtra("data_xml_layout",
                -1);
        Parcelable[] layoutData = intent
                .getParcelableArrayExtra("layout_data");
        int transitionType = intent
                        .getIntExtra("layer_transition_effect_type", -1);

        // The controller is fetched and null-checked before isControlling, so an empty stack
        // results in no call rather than a null dereference.
        ControlAea ctrlAea = mControlLevelAeaStack.getControllingAea();
        if (ctrlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            ctrlAea.setLayout(layoutResId, layoutData, transitionType);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.PROCESS_LAYOUT");
    }

}
