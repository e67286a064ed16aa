/*
 * Delivers an image for a layout slot to the controlling Aea. onReceive reads a layout reference
 * index plus either a URI string or raw bytes from the intent. It then calls the matching
 * ControlAea.sendImage overload, provided the stack has a controller and the sender is that
 * controller.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle send image.
 */

public class ControlSendImageReceiver extends AeaIntentReceiver {

    private final ControlLevelAeaStack mControlLevelAeaStack;

    /**
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlLevelAeaStack The instance of the control-level AEA stack.
     */
    public ControlSendImageReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        mControlLevelAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Defaults to -1 when absent and is passed unchanged to whichever sendImage overload runs.
        int layoutImageIndex = intent.getIntExtra("layout_reference", -1);

        String imageUri = intent.getStringExtra("data_uri");
        byte[] imageData = intent.getByteArrayExtra("data");

        ControlAea ctrlAea = mControlLevelAeaStack.getControllingAea();
        if (ctrlAea != null && mControlLevelAeaStack.isControlling(aea)) {
            // The URI takes precedence: if both extras are present only the URI is sent. If
            // neither is present, nothing is sent and nothing is logged.
            if (imageUri != null) {
                ctrlAea.sendImage(layoutImageIndex, imageUri);
            } else if (imageData != null) {
                ctrlAea.sendImage(layoutImageIndex, imageData);
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.SEND_IMAGE");
    }

}
