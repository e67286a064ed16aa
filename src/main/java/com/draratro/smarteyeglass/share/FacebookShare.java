/*
 * Posts a local image file to Facebook as a single-photo share through the Facebook SDK.
 * sharePicture first checks that the current access token carries the publish permission. If it
 * does, sharePicture reports UPLOADING and hands the photo to ShareApi; if not, it reports
 * NOT_READY so the caller can open the login screen with startLoginActivity. Upload results arrive
 * later on the inner callback, which forwards SUCCEED, CANCELED or FAILED to the ShareCallback
 * stored by the most recent sharePicture call.
 */
package com.draratro.smarteyeglass.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.draratro.smarteyeglass.share.ShareCallback.State;
import com.sonyericsson.j2.AhaLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Facebook シェア機能.
 * 指定のファイルを写真としてFacebookへポストします
 */
public class FacebookShare implements ShareInterface {
    private static final String FILE_URI_STRING = "file://";
    /**
     * Permission name that must appear among the access token's granted permissions before any
     * upload is attempted.
     */
    static final String PERMISSION = "publish_actions";

    private ShareResultCallback shareResultCallback = new ShareResultCallback();
    private ShareCallback callback = null;

    @Override
    public void sharePicture(File file, ShareCallback callback) throws FileNotFoundException {
        // Kept in a field because the SDK reports results later; a second call before the first
        // upload finishes replaces it, so both results reach the newer callback.
        this.callback = callback;

        if (hasPublishPermission()) {
            callback.onCompleted(State.UPLOADING);
            uploadPhotoRequest(file);
        } else {
            callback.onCompleted(State.NOT_READY);
        }
    }

    @Override
    public void startLoginActivity(Context context) {
        Intent loginIntent = new Intent(context, FacebookLoginActivity.class);
        // Required because the given context need not be an Activity, and starting an activity
        // from a non-Activity context needs a new task.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }

    /**
     * 指定されたファイルをFacebookへ写真としてアップロードします
     */
    private void uploadPhotoRequest(File file) throws FileNotFoundException {
        Uri photoUri = Uri.parse(FILE_URI_STRING + file.getAbsolutePath());
        SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(photoUri).build();
        ArrayList<SharePhoto> photos = new ArrayList<>();
        photos.add(sharePhoto);
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().setPhotos(photos).build();

        ShareApi.share(sharePhotoContent, shareResultCallback);
    }

    /**
     * ポストパーミッションがアプリに付与されているかを参照します
     *
     * @return ポストパーミッションがある場合はtrue
     */
    private boolean hasPublishPermission() {
        boolean hasPermission = false;
        // Yields false without touching the token when the SDK is not initialized, and also when
        // no user is logged in and the token is null.
        if (FacebookSdk.isInitialized()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                hasPermission = accessToken.getPermissions().contains(PERMISSION);
            }
        }
        return hasPermission;
    }


    /**
     * Receives the outcome of the share started in uploadPhotoRequest and maps each outcome to one
     * terminal State.
     */
    private class ShareResultCallback implements FacebookCallback<Sharer.Result> {

        @Override
        public void onSuccess(Sharer.Result result) {
            AhaLog.d("facebook shere succeed. " + result.getPostId());
            callback.onCompleted(State.SUCCEED);
        }

        @Override
        public void onCancel() {
            AhaLog.d("facebook shere canceled");
            callback.onCompleted(State.CANCELED);
        }

        @Override
        public void onError(FacebookException e) {
            AhaLog.d(String.format("facebook share error: %s", e.toString()));
            callback.onCompleted(State.FAILED);
        }
    }
}
