/*
 * Forwards an API version number from an Aea to the accessory. When the sender is the Aea that
 * ControlLevelAeaStack reports as controlling, the version is wrapped in a CommandControlImage of
 * type SET_VERSION_DATA and queued on the controlling Aea's control image queue. It extends
 * AeaIntentReceiver directly rather than a permission-checking subclass.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlApiVersionConfirmReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     * @param aeaProvider
     * @param controlAeaStack
     */
    public ControlApiVersionConfirmReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A missing version_data extra yields 0, and that 0 is still sent as the version.
        int version = intent.getIntExtra("version_data",0);
        // Only the controlling Aea may set the version; any other sender is only logged.
        if (mControlAeaStack.isControlling(aea)) {
            CommandControlImage cmd = new CommandControlImage();
            cmd.setType(CommandControlImage.Type.SET_VERSION_DATA);
            cmd.setParamInt(version);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.API_VERSION_CONFIRM");
    }

}
