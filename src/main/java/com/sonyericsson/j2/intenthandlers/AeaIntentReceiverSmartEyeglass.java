/*
 * Sets the permission for its subclasses to one fixed string.
 * AeaIntentReceiverCheckPermission.register passes it to Context.registerReceiver as the broadcast
 * permission, so only broadcasts from senders holding it are delivered to these receivers.
 */
package com.sonyericsson.j2.intenthandlers;

import com.sonyericsson.j2.content.AeaProvider;

/**
 * Base class for intents requiring the permission com.draratro.smarteyeglass.permission.SMARTEYEGLASS
 */
public abstract class AeaIntentReceiverSmartEyeglass extends AeaIntentReceiverCheckPermission {

    /**
     * @see AeaIntentReceiverCheckPermission#AeaIntentReceiverCheckPermission(AeaProvider)
     *
     * @param aeaProvider
     */
    protected AeaIntentReceiverSmartEyeglass(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    @Override
    public String getPermission() {
        return "com.draratro.smarteyeglass.permission.SMARTEYEGLASS";
    }
}
