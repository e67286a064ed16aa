package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle request movie recording status.
 * Currently does nothing and listens to no action.
 */

public class ControlRequestMovieRecordingStatusReceiver extends AeaIntentReceiverCamera {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     */
    public ControlRequestMovieRecordingStatusReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    /**
     * Every intent delivered here is dropped without effect, and the stack reference is not
     * consulted.
     */
    @Override
    public void onReceive(Aea aea, Intent intent) {
    }

    @Override
    public IntentFilter getIntentFilter() {
        // This filter lists no action, so no action-based broadcast matches this receiver.
        return new IntentFilter();
    }

}
