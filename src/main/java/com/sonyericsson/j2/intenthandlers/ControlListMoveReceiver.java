/*
 * Moves a list in a layout to a given item position by calling setPosition on the controlling
 * ControlAea. This happens only when the sender is the Aea at control level; otherwise the request
 * is dropped without a log. The class extends AeaIntentReceiver directly.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlListMoveReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    public ControlListMoveReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        int layoutReferrence = intent.getIntExtra("layout_reference", -1);
        int position = intent.getIntExtra("list_item_position", -1);

        // Moves the list only when the sender is the Aea that controls now; otherwise the move is
        // dropped. -1 means a missing extra.
        ControlAea controlAea = mControlLevelAeaStack.getControllingAea();
        // The controller is fetched and null-checked before isControlling, so setPosition is never
        // called on null.
        if (controlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            controlAea.setPosition(layoutReferrence, position);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.LIST_MOVE");
    }

}
