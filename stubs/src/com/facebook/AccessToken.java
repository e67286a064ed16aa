/*
 * Stand-in for AccessToken of the Facebook Android SDK (4.x), a sign-in service this build does
 * not use. Only the members that com.draratro.smarteyeglass.share.FacebookShare calls. Nothing
 * here signs in, so there is never a current token.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    /** Set by a sign-in, which this stand-in does not have. */
    private static AccessToken sCurrentAccessToken;

    private final Set<String> mPermissions = new HashSet<String>();

    /** The token of the signed-in user, or null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** The permissions the user granted with this token. */
    public Set<String> getPermissions() {
        return mPermissions;
    }
}
