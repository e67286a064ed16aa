/*
 * Stand-in for FacebookSdk of the Facebook Android SDK (4.x), a sign-in service this build does
 * not use. Only the member that com.draratro.smarteyeglass.share.FacebookShare calls. Nothing
 * initializes this stand-in, so it reports not initialized.
 */
package com.facebook;

public final class FacebookSdk {

    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
