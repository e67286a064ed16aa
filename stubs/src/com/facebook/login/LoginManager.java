/*
 * Stand-in for LoginManager of the Facebook Android SDK (4.x), a sign-in service this build does
 * not use. Only the members that com.draratro.smarteyeglass.share.FacebookLoginActivity calls.
 * Nothing here signs in: a login ends in the registered callback's onError, and no access token
 * is set.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public final class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback hears how the next login ends. */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Signing in to Facebook is not available"));
        }
    }
}
