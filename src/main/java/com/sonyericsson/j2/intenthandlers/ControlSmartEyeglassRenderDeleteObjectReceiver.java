/*
 * Removes an AR render object by id. onReceive reads the object id and logs it. If the sender is
 * the controlling Aea, it builds an ARCommandControlImage with deleteRenderObj and enqueues it on
 * the controller's control image queue, so the removal is delivered in order with other queued
 * commands. Non-controlling senders only produce a debug log.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderDeleteObjectReceiver extends AeaIntentReceiverSmartEyeglass {

    private final ControlLevelAeaStack mControlAeaStack;

    public ControlSmartEyeglassRenderDeleteObjectReceiver(AeaProvider aeaProvider,
            ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        mControlAeaStack = controlAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {

        // Read before the control check so the id appears in the log even for ignored intents. A
        // missing extra yields id 0, which is still queued for deletion.
        int objectId = intent.getIntExtra("ar_object_id", 0);
        AhaLog.d("[LocalRender] ControlSmartEyeglassRenderDeleteObjectReceiver onReceive() objectId=" +
                objectId + " objectId" + objectId);
        if (mControlAeaStack.isControlling(aea)) {
            ARCommandControlImage command = new ARCommandControlImage();
            command.deleteRenderObj(objectId);
            mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(command);
        } else {
            AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.draratro.smarteyeglass.control.AR_DELETE_OBJECT");
    }
}
