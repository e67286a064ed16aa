package com.sonyericsson.j2.lwm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sonyericsson.j2.AhaLog;

/**
 * Simple class that can be used by other classes to check and prompt the user to download
 * compatible LWM version from the market
 */
public class LwmUpgradeController {

    /**
     * Checks if LWM is installed and the version Compatible is installed
     *
     * @param c
     *            Context
     * @return true if LWM compatible is installed. False if an older version is installed. Null
     *         if LWM is not installed.
     */
    public Boolean isCompatibleLwmInstalled(final Context c) {
        PackageManager packageManager = c.getPackageManager();
        Boolean b;
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo("com.sonyericsson.extras.liveware", 0);
            AhaLog.d("Detected LWM version: %d", pkgInfo.versionCode);

            // Version codes below 30113 count as incompatible; 30113 and above count as
            // compatible.
            if (pkgInfo.versionCode < 30113) {
                b = false;
            } else {
                b = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AhaLog.d(e, "Failed to check LWM version.");
            b = null;
        }

        return b;
    }

    /**
     * Starts the activity prompting the user to upgrade to compatible LWM version
     *
     * @param c
     *            Context
     */
    public void showLwmUpgradeDialog(final Context c) {
        // Opens the upgrade dialog activity using the caller's context.
        final Intent i = new Intent(c, LwmUpgradeActivity.class);
        c.startActivity(i);
    }

    public void showPlayStore(final Context c) {
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.sonyericsson.extras.liveware"));
        // Any failure to start the store, such as no app handling the market scheme, is caught and
        // only printed.
        try {
            c.startActivity(intent);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
