/*
 * Runs a Facebook login that asks for the publish permission, and closes once the SDK reports any
 * outcome. onCreate creates a CallbackManager and registers LoginCallback with the shared
 * LoginManager. The button starts the SDK's login flow. Its result comes back through
 * onActivityResult, which passes it to the CallbackManager, and that calls LoginCallback.
 */
package com.draratro.smarteyeglass.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.draratro.smarteyeglass.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sonyericsson.j2.AhaLog;

import java.util.Arrays;

/**
 * Facebook ログイン画面.
 * FacebookShare.startLoginActivity starts it when posting has no publish permission. Its button
 * logs in with that permission; however the login ends, the screen finishes, and a failed login
 * is shown as sharing not set up.
 */
public class FacebookLoginActivity extends Activity {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_login);
        // The manager is created before the button can start a login, because onActivityResult
        // passes every result to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback());
        findViewById(R.id.authButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithPublishPermissions(FacebookLoginActivity.this,
                        Arrays.asList(FacebookShare.PERMISSION));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the SDK match the result to its login request and call LoginCallback;
        // without it this screen would not finish.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private class LoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult result) {
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }

        @Override
        public void onError(FacebookException e) {
            // Only an error is shown to the user; a cancel closes the screen without a message.
            AhaLog.d(String.format("facebook login error: %s", e.toString()));
            Toast.makeText(FacebookLoginActivity.this, R.string.share_message_not_ready,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
