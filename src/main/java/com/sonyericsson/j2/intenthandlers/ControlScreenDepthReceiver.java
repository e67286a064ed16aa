/*
 * Forwards a screen depth value to the device. onReceive reads an int depth. Only when that depth
 * is within the accepted range and the sender is the controlling Aea does it enqueue a
 * CommandControlImage of type SET_SCREEN_DEPTH, with the depth as its int parameter, on the
 * controller's queue. Any other case is logged and dropped.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle set screen depth.
 */
public class ControlScreenDepthReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     */
    public ControlScreenDepthReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A missing extra yields 0, which lies inside the accepted range, so an intent without a
        // depth still enqueues depth 0 for a controlling sender. Values such as 7 or -5 fail the
        // range test and take the else branch, just as a non-controlling sender does.
        int state = intent.getIntExtra("screen_depth", 0);
        // Only depths from -4 to 6 are accepted
        if (state >= -4 && state <= 6 && mControlAeaStack.isControlling(aea)) {
            CommandControlImage command = new CommandControlImage();
            command.setType(CommandControlImage.Type.SET_SCREEN_DEPTH);
            command.setParamInt(state);

            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            // Both an out-of-range depth and a non-controlling sender reach this one log line, and
            // the depth value itself is not recorded.
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.SCREEN_DEPTH_SET_DEPTH");
    }
}
