/*
 * Opens a dialog on behalf of the controlling Aea. onReceive reads a title, a message, a mode and
 * an array of button labels from the intent. When the sender controls the stack, it calls
 * showDialog on the controller directly instead of queuing a command object. A non-controlling
 * sender only produces a debug log.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

/**
 * The IntentReceiver used to handle the show dialog screen.
 */
public class ControlShowDialogReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;
    private final ExtensionHandler extensionHandler;

    /*
     * Constructor.
     * @param aeaProvider The AeaProvider instance.
     * @param controlAeaStack The instance of the control-level AEA stack.
     * @param extensionHandler The ExtensionHandler instance.
     */
    public ControlShowDialogReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack, ExtensionHandler extensionHandler) {
        super(aeaProvider);
        this.extensionHandler = extensionHandler;
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        String title = intent.getStringExtra("dialog_title");
        String message = intent.getStringExtra("dialog_message");
        // The mode defaults to 2 when the sender omits it. Title, message and the button array
        // stay null if absent and are passed to showDialog as they are.
        int dialogMode = intent.getIntExtra("dialog_mode",
                2);
        String[] actions = intent.getStringArrayExtra("dialog_buttons");
        if (mControlAeaStack.isControlling(aea)) {
            // Unlike the receivers that null-check getControllingAea, this path relies on
            // isControlling having returned true to guarantee a controller exists.
            ControlAea ctrl = mControlAeaStack.getControllingAea();
            ctrl.showDialog(dialogMode, title, message, actions);
        } else {
            AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.DIALOG_OPEN");
    }
}
