/*
 * Asks the user to update a companion package through one alert dialog and closes itself when that
 * dialog goes away. The dialog is requested by ID from onResume and onRestoreInstanceState, built
 * by onCreateDialog through createUpgradeDialog, and removed in onDestroy. Any dismissal, whether
 * by either button or the back key, finishes the activity; the positive button also opens the
 * store page for the package.
 */
package com.sonyericsson.j2.lwm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.R;

public class LwmUpgradeActivity extends Activity {

    private static final int DIALOG_LWM_UPGRADE_ID = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("LwmUpgradeActivity");
        AhaLog.d("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        AhaLog.d("onPause");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AhaLog.d("onRestoreInstanceState");
        showDialog();
    }

    @Override
    protected void onResume() {
        AhaLog.d("onResume");
        // Called on every resume; the managed dialog is built once by onCreateDialog and reused
        // until it is removed.
        showDialog();
        super.onResume();
    }

    private void showDialog() {
        showDialog(DIALOG_LWM_UPGRADE_ID);
    }

    @Override
    protected void onDestroy() {
        AhaLog.d("onDestroy");
        // Removing the managed dialog drops the cached instance, so a new activity instance builds
        // a fresh one.
        removeDialog(DIALOG_LWM_UPGRADE_ID);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_LWM_UPGRADE_ID:
            dialog = createUpgradeDialog();
            break;

        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    public Dialog createUpgradeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lwm_upgrade_title));
        builder.setMessage(R.string.lwm_upgrade_text);

        // Cancelling also dismisses the dialog, so the dismiss listener below finishes the
        // activity in this case too.
        builder.setCancelable(true); // Back button cancels

        builder.setPositiveButton(R.string.popup_update, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                sendMarketSearchIntent("com.sonyericsson.extras.liveware");
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        final Dialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(final DialogInterface dialogInterface) {
                AhaLog.d("onDismiss");
                // Finishing here means the activity never stays on screen without its dialog.
                finish();
            }
        });

        return dialog;
    }

    private void sendMarketSearchIntent(final String packageName) {
        final Intent marketIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        // The store opens in a new task, and NO_HISTORY keeps its page off the back stack once the
        // user leaves it.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(marketIntent);
        AhaLog.d("Sent market search intent.");
    }
}
