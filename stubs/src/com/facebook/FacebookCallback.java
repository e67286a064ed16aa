/*
 * Stand-in for FacebookCallback of the Facebook Android SDK (4.x), a sign-in service this build
 * does not use. Only the members that com.draratro.smarteyeglass.share.FacebookShare calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
