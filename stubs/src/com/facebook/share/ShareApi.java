/*
 * Stand-in for ShareApi of the Facebook Android SDK (4.x), a sign-in service this build does not
 * use. Only the member that com.draratro.smarteyeglass.share.FacebookShare calls. Posting needs a
 * signed-in user, which this stand-in never has, so every share ends in onError.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhotoContent;

public final class ShareApi {

    private ShareApi() {
    }

    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        callback.onError(new FacebookException("No user is signed in to Facebook"));
    }
}
