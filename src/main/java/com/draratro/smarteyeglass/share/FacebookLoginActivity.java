package com.draratro.smarteyeglass.share;

import android.app.Activity;
import android.os.Bundle;

import com.sonyericsson.j2.AhaLog;

/**
 * Facebook ログイン画面.
 * FacebookShare.startLoginActivity starts it when posting has no publish permission. This build's
 * Facebook SDK has no sign-in, so it finishes at once and sharing keeps reporting NOT_READY.
 */
public class FacebookLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AhaLog.d("facebook login is not available");
        finish();
    }
}
