/*
 * Stand-in for FacebookException of the Facebook Android SDK (4.x), a sign-in service this build
 * does not use. Only what com.draratro.smarteyeglass.share.FacebookShare and this stand-in use.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
