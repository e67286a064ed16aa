package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EmptyControlImage;

/**
 * Handles an extension's request to clear the display.
 */
public class ControlClearScreenReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     * @param aeaProvider
     * @param controlAeaStack
     */
    public ControlClearScreenReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    /**
     * Only the controlling Aea may clear the display. The clear travels as an empty control image
     * through its control image queue.
     */
    @Override
    public void onReceive(Aea aea, Intent intent) {
        if (mControlAeaStack.isControlling(aea)) {
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(new EmptyControlImage());
        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.CLEAR_DISPLAY");
    }

}
