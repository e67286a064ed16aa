package com.sonyericsson.j2.intenthandlers;

import android.content.Context;

import com.sonyericsson.j2.content.AeaProvider;

/**
 * Base class for intents which requires a permission.
 */
public abstract class AeaIntentReceiverCheckPermission extends AeaIntentReceiver {

    /**
     * See {@link AeaIntentReceiver#AeaIntentReceiver(AeaProvider)}
     *
     * @param aeaProvider AeaProvider instance
     */
    protected AeaIntentReceiverCheckPermission(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    /**
     * Final so no subclass can register without its permission. Only senders holding
     * getPermission() are delivered, and the null scheduler runs onReceive on the main thread.
     */
    @Override
    public final void register(Context context) {
        context.registerReceiver(this, this.getIntentFilter(), this.getPermission(), null);
    }

    /**
     * Get the permission to be checked when registering this intent handler.
     *
     * @return The permission
     */
    public abstract String getPermission();
}
