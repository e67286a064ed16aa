package com.sonyericsson.j2.intenthandlers;

import com.sonyericsson.j2.content.AeaProvider;

/**
 * Base class for intents requiring the permission com.draratro.smarteyeglass.permission.CAMERA
 */
public abstract class AeaIntentReceiverCamera extends AeaIntentReceiverCheckPermission {

    /**
     * @see AeaIntentReceiverCheckPermission#AeaIntentReceiverCheckPermission(AeaProvider)
     *
     * @param aeaProvider
     */
    protected AeaIntentReceiverCamera(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    /**
     * Every camera receiver inherits this permission, so only broadcasters holding it reach their
     * onReceive.
     */
    @Override
    public String getPermission() {
        return "com.draratro.smarteyeglass.permission.CAMERA";
    }
}
