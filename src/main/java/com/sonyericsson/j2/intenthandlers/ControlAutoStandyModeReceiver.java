/*
 * Handles an auto standby mode request from a sender that passed the permission check of
 * AeaIntentReceiverSmartEyeglass. onReceive reads the mode from the data extra. It returns early,
 * with a debug log, unless the sender is the Aea now at control level and the extra was present.
 * The receiver is built with the shared ControlLevelAeaStack and an AhaSettings instance.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlAutoStandyModeReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    private final AhaSettings ahaSettings;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param ahaSettings
     * @param controlLevelAeaStack
     */
    public ControlAutoStandyModeReceiver(AeaProvider aeaProvider, AhaSettings ahaSettings,
            ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        this.ahaSettings = ahaSettings;
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // With -1 as the default, a missing extra fails the check the same way as a sender without
        // control.
        int mode = intent.getIntExtra("data", -1);
        if (!mControlAeaStack.isControlling(aea) || mode == -1) {
            AhaLog.d("Wrong accessory state, control level needed, ignoring camera start request.");
            return;
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        // No intent filter: this receiver listens for nothing
        return null;
    }
}
