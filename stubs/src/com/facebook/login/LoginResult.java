/*
 * Stand-in for LoginResult of the Facebook Android SDK (4.x), a sign-in service this build does not
 * use. com.draratro.smarteyeglass.share.FacebookLoginActivity only names the type; the stand-in
 * never signs in, so there is never one.
 */
package com.facebook.login;

public final class LoginResult {

    private LoginResult() {
    }
}
