/*
 * Stand-in for SharePhotoContent of the Facebook Android SDK (4.x), a sign-in service this build
 * does not use. Only the builder members that com.draratro.smarteyeglass.share.FacebookShare calls.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent {

    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(Builder builder) {
        mPhotos = new ArrayList<SharePhoto>(builder.mPhotos);
    }

    public static final class Builder {

        private List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        public Builder setPhotos(List<SharePhoto> photos) {
            mPhotos = photos;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
