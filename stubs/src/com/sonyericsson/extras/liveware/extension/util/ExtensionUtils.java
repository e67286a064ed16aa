package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

/*
 * Stand-in for com.sonyericsson.extras.liveware.extension.util.ExtensionUtils of the Liveware
 * Manager (SmartConnect) extension library, which no registry serves. Only the member the app
 * calls.
 */
public class ExtensionUtils {

    /**
     * Looks up the API registration of an extension for a host application in the manager's
     * ApiRegistration table.
     *
     * @param context
     *            Context whose content resolver queries the manager.
     * @param hostAppPackageName
     *            Package name of the host application.
     * @param extensionId
     *            The _id of the extension in the manager's Extension table.
     *
     * @return The _id of the ApiRegistration row, or -1 when the manager holds none. No row has the
     *         id -1, so it never matches a widget registration's apiRegistrationId.
     */
    public static long getRegistrationId(Context context, String hostAppPackageName,
            int extensionId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Registration.ApiRegistration.URI,
                    new String[] {
                        "_id"
                    }, "extensionId = ? AND hostAppPackageName = ?", new String[] {
                            Integer.toString(extensionId), hostAppPackageName
                    }, null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }
}
