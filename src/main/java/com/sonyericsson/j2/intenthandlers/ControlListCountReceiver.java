/*
 * Sets how many items a list in a layout has. The layout reference, the count and optional list
 * contents come from the intent and go to setListCount on the controlling ControlAea. The class
 * extends AeaIntentReceiver directly rather than a permission-checking subclass.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlListCountReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    public ControlListCountReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A missing layout_reference or list_count arrives as -1 and is handed on unchanged;
        // list_content is null when the extra is absent.
        int layoutReference = intent.getIntExtra("layout_reference", -1);
        int listCount = intent.getIntExtra("list_count", -1);
        Parcelable[] contents = intent.getParcelableArrayExtra("list_content");

        // The count is applied only when the sender is the Aea that controls now; otherwise it is
        // dropped.
        ControlAea controlAea = mControlLevelAeaStack.getControllingAea();
        if (controlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            controlAea.setListCount(layoutReference, listCount, contents);
        }

    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.LIST_COUNT");
    }

}
