/*
 * Stand-in for Sharer of the Facebook Android SDK (4.x), a sign-in service this build does not
 * use. Only the nested Result that com.draratro.smarteyeglass.share.FacebookShare uses.
 */
package com.facebook.share;

public interface Sharer {

    /** The outcome of a successful share: the id of the new post. */
    final class Result {

        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
