/*
 * Sets the vertical range of the cylindrical AR render space. For a controlling sender, onReceive
 * reads a float range from the intent, stores it on a new ARCommandControlImage through
 * setVerticalRange, and enqueues the command on the controller's control image queue. Other
 * senders are logged and skipped, and their float is never read.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderChnageVerticalRangeReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    public ControlSmartEyeglassRenderChnageVerticalRangeReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        AhaLog.d("[LocalRender] ControlSmartEyeglassRenderChnageVerticalRangeReceiver onReceive() ");
        if (mControlAeaStack.isControlling(aea)) {
            ARCommandControlImage command = new ARCommandControlImage();
            // A missing extra yields 0.0f, which is queued as is. No bounds are checked here, so
            // negative or very large floats pass through to the command.
            float range = intent
                    .getFloatExtra(
                            "ar_cylindrical_vertical_range",
                            0.0f);
            command.setVerticalRange(range);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.AR_CHANGE_CYLINDRICAL_VERTICAL_RANGE");
    }
}
