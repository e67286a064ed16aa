/*
 * Sets the accessory power mode. The mode from the data extra is wrapped in a CommandControlImage
 * of type SET_POWER_MODE and queued on the controlling Aea's control image queue. Senders must
 * hold the permission from AeaIntentReceiverSmartEyeglass, must be at control level and must
 * supply the extra; any other request is logged and dropped.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlPowerModeReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlPowerModeReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // -1 is the default, so a missing extra is rejected, and an explicit -1 is rejected the
        // same way.
        int mode = intent.getIntExtra("data", -1);
        if (!mControlAeaStack.isControlling(aea) || mode == -1) {
            AhaLog.d("Wrong accessory state, control level needed, ignoring camera start request.");
            return;
        } else {
            CommandControlImage cmd = new CommandControlImage();
            cmd.setType(CommandControlImage.Type.SET_POWER_MODE);
            cmd.setParamInt(mode);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.POWER_MODE_SET_MODE");
    }
}
