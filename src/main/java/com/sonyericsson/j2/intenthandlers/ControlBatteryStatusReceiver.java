/*
 * Answers a battery level request. When the sending Aea is the one at control level, the
 * controlling Aea's onBatteryStatus is called with the battery value held by the shared
 * AccessoryState; any other sender is only logged. No data from the intent is read.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlBatteryStatusReceiver extends AeaIntentReceiverSmartEyeglass {

    private final AccessoryState mAccessoryState;
    private final ControlLevelAeaStack mControlAeaStack;

    public ControlBatteryStatusReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack,
            AccessoryState accessoryState) {
        super(aeaProvider);
        mAccessoryState = accessoryState;
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        if (mControlAeaStack.isControlling(aea)) {
            // The value comes from AccessoryState, not from the intent, so the reply is whatever
            // that object currently reports.
            mControlAeaStack.getControllingAea().onBatteryStatus(mAccessoryState.getBatteryValue());
        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.BATTERY_GET_LEVEL_REQUEST");
    }


}
