/*
 * Passes the answer to a standby confirmation back to the accessory. When the sender is the
 * controlling Aea, a StandbyPermissionResponse is wrapped in a CommandWrapperControlImage and
 * queued on the controlling Aea's control image queue. Other senders are only logged.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.StandbyPermissionResponse;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlEnterStandbyReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param controlLevelAeaStack
     */
    public ControlEnterStandbyReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A missing standby_confirmed_result defaults to 1, so it counts as agreement. Any value
        // other than 1, such as 0 or 2, becomes 0.
        int intResult = intent.getIntExtra("standby_confirmed_result", 1);
        int enterStandby = intResult == 1 ? 1 : 0;

        if (mControlAeaStack.isControlling(aea)) {
            // The response travels inside a wrapper image so it can use the same control image
            // queue as display content.
            CommandWrapperControlImage cmdWrapperImage = new CommandWrapperControlImage();
            cmdWrapperImage.addCommand(new StandbyPermissionResponse(enterStandby));
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdWrapperImage);
        } else {
            AhaLog.d("Ignored from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.STANDBY_CONFIRM_RESPONSE");
    }

}
