package com.sonyericsson.j2;

import android.content.Intent;

/**
 * Sends the broadcast intents of the host application to the extensions.
 */
public interface AhaIntentSender {

    /**
     * Sends the intent as a broadcast.
     *
     * @param intent the intent to send
     */
    public void sendBroadcast(Intent intent);
}
