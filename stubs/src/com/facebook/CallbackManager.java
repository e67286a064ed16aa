/*
 * Stand-in for CallbackManager of the Facebook Android SDK (4.x), a sign-in service this build does
 * not use. Only the members that com.draratro.smarteyeglass.share.FacebookLoginActivity calls. The
 * SDK's login screen hands its result back through onActivityResult; this stand-in's login opens
 * no screen, so no activity result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** @return Whether the result was one of the SDK's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
