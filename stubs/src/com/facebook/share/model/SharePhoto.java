/*
 * Stand-in for SharePhoto of the Facebook Android SDK (4.x), a sign-in service this build does not
 * use. Only the builder members that com.draratro.smarteyeglass.share.FacebookShare calls.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {

    private final Uri mImageUrl;

    private SharePhoto(Builder builder) {
        mImageUrl = builder.mImageUrl;
    }

    public static final class Builder {

        private Uri mImageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
