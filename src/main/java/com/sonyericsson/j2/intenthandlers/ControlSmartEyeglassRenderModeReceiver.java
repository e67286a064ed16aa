/*
 * Switches the AR rendering mode. onReceive maps the intent's int mode to a boolean and logs it.
 * For a controlling sender, it enqueues an ARCommandControlImage set to either local or standard
 * render mode on the controller's control image queue. Other senders are logged and ignored.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderModeReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    public ControlSmartEyeglassRenderModeReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Only 1 selects local mode. Every other value, including 0 (the default for a missing
        // extra), 2 or -1, falls through to standard mode.
        int mode = intent.getIntExtra("ar_mode", 0);
        boolean isLocalMode = false;
        // Mode 1 selects local rendering
        if (mode == 1) {
            isLocalMode = true;
        }
        AhaLog.d("[LocalRender] ControlSmartEyeglassRenderModeReceiver onReceive() "
                + isLocalMode);
        if (mControlAeaStack.isControlling(aea)) {
            ARCommandControlImage command = new ARCommandControlImage();
            // Exactly one of the two mode setters is called on each new command, so every queued
            // command carries a single mode.
            if (isLocalMode) {
                command.setLocalRenderMode();
            } else {
                command.setStandardRenderMode();
            }
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(
                "com.draratro.smarteyeglass.control.AR_SET_MODE");
    }
}
