/*
 * Handles the widget intent asking to go one level deeper for an Aea. The base class supplies the
 * Aea the intent refers to, and this receiver either opens that Aea's event level through the
 * extension handler or starts the Aea meant for the case with no events on the control stack.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class WidgetEnterNextLevelReceiver extends AeaIntentReceiver {

    private final ExtensionHandler extensionHandler;
    private final ControlLevelAeaStack mControlAeaStack;

    public WidgetEnterNextLevelReceiver(AeaProvider aeaProvider,
            ExtensionHandler extensionHandler, ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        this.extensionHandler = extensionHandler;
        this.mControlAeaStack = controlAeaStack;

    }
    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Only a positive total event count opens the event level, so a count of zero falls
        // through to the no-events Aea.
        if (aea.getTotalEventCount() > 0) {
            this.extensionHandler.enterEventLevel(aea);
        } else {
        	// no events, start the AEA shown when there are none
			mControlAeaStack.startAea(aea.getNoEvents());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(
                "com.sonyericsson.extras.aef.widget.ENTER_NEW_LEVEL");
    }

}
