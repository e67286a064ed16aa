/*
 * Listens for the extension registration request broadcast and responds by launching
 * LaunchActivity, with a REGST_REQ action, in a new task.
 */
package com.draratro.smarteyeglass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.j2.AhaLog;

/**
 * BroadcastReceiver for EXTENSION registration
 */
public class ExtensionRegisterReqReceiver extends BroadcastReceiver {
    private String EXTENSION_REGISTER_REQUEST = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        AhaLog.d("ExtensionRegisterReqReceiver::action " + intent.getAction());
        if (intent.getAction().equals(EXTENSION_REGISTER_REQUEST)) {
            AhaLog.d("ExtensionRegisterReqReceiver::EXTENSION_REGISTER_REQUEST");
            Intent startintent = new Intent();
            startintent.setAction("com.draratro.smarteyeglass.REGST_REQ");
            // A receiver's context is not an Activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Package and class are given explicitly, so only this app's LaunchActivity is
            // started.
            startintent.setClassName("com.draratro.smarteyeglass", "com.draratro.smarteyeglass.LaunchActivity");
            context.startActivity(startintent);
        }
    }
}
