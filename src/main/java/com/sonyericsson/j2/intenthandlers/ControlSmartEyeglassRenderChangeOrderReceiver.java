/*
 * Changes the drawing order of one AR render object. onReceive reads the object id and logs it.
 * For a controlling sender, it builds an ARCommandControlImage with setLocalRenderOrder(objectId,
 * order) and enqueues it on the controller's control image queue. Non-controlling senders are
 * logged and ignored.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderChangeOrderReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    public ControlSmartEyeglassRenderChangeOrderReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {

        // Both the object id and the order default to 0 when their extras are absent, so a bare
        // intent from the controller queues order 0 for object 0.
        int objectId = intent.getIntExtra("ar_object_id", 0);
        AhaLog.d("[LocalRender] ControlSmartEyeglassRenderChangeOrderReceiver onReceive() objectId=" +
                objectId + " objectId" + objectId);
        if (mControlAeaStack.isControlling(aea)) {
            ARCommandControlImage command = new ARCommandControlImage();
            // The order is read only inside the controlling branch, while the id is read earlier
            // so it can appear in the log.
            int order = intent.getIntExtra("ar_order", 0);
            command.setLocalRenderOrder(objectId, order);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.AR_CHANGE_OBJECT_ORDER");
    }
}
