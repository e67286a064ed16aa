package com.sonyericsson.j2;

import android.content.Context;
import android.content.Intent;

/**
 * Sends intents through a Context. Every intent is tagged with the host application's package
 * name; MisiAha.sendBroadcastIntent sends through it too.
 */
public class AhaIntentSenderImpl implements AhaIntentSender {

    private final Context context;

    /**
     * @param context the context used for sending the broadcasts
     */
    public AhaIntentSenderImpl(Context context) {
        this.context = context;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        intent.putExtra("aha_package_name", context.getPackageName());
        AhaLog.d("Sending intent, %s, to %s.", intent.getAction(), intent.getPackage());
        context.sendBroadcast(intent);
    }
}
