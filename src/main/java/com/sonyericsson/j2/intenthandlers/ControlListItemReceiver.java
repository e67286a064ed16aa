/*
 * Delivers one list item to the controlling ControlAea. The layout reference, item layout, item
 * id, position and layout data from the intent go to setListItem, but only when the sender is the
 * Aea at control level. The class extends AeaIntentReceiver directly, and other senders are
 * dropped without a log.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlListItemReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    public ControlListItemReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // All four ints default to -1 when absent and are passed on as they are; layout_data is
        // null if it is missing.
        int layoutReference = intent.getIntExtra("layout_reference", -1);
        int xmlDataLayout = intent.getIntExtra("data_xml_layout", -1);
        int listItemId = intent.getIntExtra("list_item_id", -1);
        int itemPosition = intent.getIntExtra("list_item_position", -1);

        Parcelable[] layoutData = intent.getParcelableArrayExtra("layout_data");

        // The item applies only when the sender is the Aea that controls now; otherwise it is
        // dropped.
        ControlAea controlAea = mControlLevelAeaStack.getControllingAea();
        if (controlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            controlAea.setListItem(layoutReference, xmlDataLayout, listItemId, itemPosition, layoutData);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.LIST_ITEM");
    }

}
