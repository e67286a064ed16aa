package com.sonyericsson.j2.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.TimingLogger;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.StringUtil;

import java.util.ArrayList;

/**
 * Provider for new AEA objects represented by Liveware Manager extensions.
 */
public class LwmAeaProvider extends AeaProvider {

    private final ContentResolver contentResolver;
    private final AeaFactory aeaFactory;
    private final String hostAppPkgName;
    private final Context context;

    /**
     * Initializes this provider
     * @param ahaSettings
     * @param aeaFactory
     * @param contentResolver
     * @param c
     * @param hostAppPkgName
     */
    public LwmAeaProvider(AhaSettings ahaSettings, AeaFactory aeaFactory, ContentResolver contentResolver,
            Context c, String hostAppPkgName) {
        super(ahaSettings, aeaFactory, c);
        this.contentResolver = contentResolver;
        this.aeaFactory = aeaFactory;
        this.hostAppPkgName = hostAppPkgName;
        this.context = c;
    }

    /**
     * @see com.sonyericsson.j2.content.AeaProvider#getExtensions()
     */
    @Override
    protected ArrayList<Aea> getExtensions() {
        // The log tag and label name the timing entries. Each addSplit records the time since the
        // previous split, and dumpToLog prints them together at the end.
        TimingLogger timings = new TimingLogger("NewmanAhaGetExtensions", "getExtensions");

        ArrayList<Aea> newAeaList = new ArrayList<Aea>();
        Cursor c = null;

        ArrayList<WidgetValues> widgetList = new ArrayList<WidgetValues>();

        // Widget registrations are read once, before the extension query, so each widget
        // extension's key can be found in memory. The list stays empty when SmartConnect reports a
        // version below 3 or no version row.
        readSmartConnectWidgetValues(widgetList);

        try {
            c = contentResolver.query(Registration.Extension.URI, null, null, null, null);
            timings.addSplit("Querying for extensions.");

            int count = 0;
            // The cursor starts before the first row, so moveToNext inside the loop reaches row 0
            // first. The loop ends at once on a null or empty cursor, and after the last row.
            while (c != null && c.getCount() > 0 && !c.isLast()) {
                c.moveToNext();
                // Each row has its own try, so a row that throws is logged and skipped. The count
                // is still incremented for that row.
                try {
                    int lwmId = c.getInt(c.getColumnIndex("_id"));
                    String name = c.getString(c.getColumnIndex("name"));
                    boolean usesNotificationApi =
                            c.getInt(c.getColumnIndex("notificationApiVersion")) > 0;
                    String packageName = c.getString(c
                            .getColumnIndex("packageName"));
                    String appLevelImageUriString = c.getString(c
                            .getColumnIndex("extensionIconUri"));
                    String extensionKey = c.getString(c
                            .getColumnIndex("extension_key"));

                    String configurationActivity = c.getString(c
                            .getColumnIndex("configurationActivity"));
                    String configurationText = c.getString(c
                            .getColumnIndex("configurationText"));

                    String iconUri = c.getString(c
                            .getColumnIndex("iconLargeUri"));

                    timings.addSplit("Extracting row data.");

                    boolean usesControlApi = false;
                    boolean usesSensorApi = false;
                    boolean usesWidgetApi = false;
                    String extensionHostAppPkgName = hostAppPkgName;
                    boolean controlBackIntercept = false;
                    // Stays 0 when no ApiRegistration row matches, and the widget key lookup then
                    // uses 0.
                    int extensionId = 0;
                    // For lwmId 7 and host package "p" this builds: extensionId = '7' AND
                    // hostAppPackageName = 'p'.
                    String selection = StringUtil.format("%s = '%d' AND %s = '%s'",
                            "extensionId", Integer.valueOf(lwmId),
                            "hostAppPackageName", hostAppPkgName);
                    Cursor c2 = contentResolver.query(Registration.ApiRegistration.URI, null, selection, null,
                            null);
                    try {
                        timings.addSplit("Querying for api registrations.");
                        // Only the first matching row is read. Without a row, all three API flags
                        // stay false and the host stays this provider's host package.
                        if (c2 != null && c2.getCount() > 0) {
                            c2.moveToNext();
                            usesWidgetApi = c2
                                    .getInt(c2.getColumnIndex("widgetApiVersion")) > 0;
                            usesControlApi = c2
                                    .getInt(c2.getColumnIndex("controlApiVersion")) > 0;
                            usesSensorApi = c2
                                    .getInt(c2.getColumnIndex("sensorApiVersion")) > 0;
                            extensionHostAppPkgName = c2.getString(c2
                                    .getColumnIndex("hostAppPackageName"));
                            extensionId = c2.getInt(c2.getColumnIndex("extensionId"));

                            // getColumnIndex returns -1 when the column is absent, and the flag
                            // then stays false.
                            int index =
                                    c2.getColumnIndex("controlBackIntercept");
                            if (index > -1) {
                                controlBackIntercept = c2.getInt(index) > 0;
                            }

                            AhaLog.d(
                                    "Found ApiRegistration row for %s. usesWidgetApi=%b, usesControlApi=%b, usesSensorApi=%b, hostApp=%s.",
                                    packageName, usesWidgetApi, usesControlApi, usesSensorApi,
                                    extensionHostAppPkgName);
                        }
                    } finally {
                        if (c2 != null) {
                            c2.close();
                        }
                    }

                    // If the extensions supports notifications or if it uses at least one Api it
                    // gets added to the list and get to show up in the AEA list.
                    if (usesNotificationApi || usesWidgetApi || usesControlApi || usesSensorApi) {
                        ApiUsageConfig apiUsageConfig =
                                new ApiUsageConfig(usesNotificationApi, usesWidgetApi,
                                        usesControlApi, usesSensorApi, controlBackIntercept);
                        int instanceId = 0;

                        if (usesWidgetApi) {
                            // instanceId equals the row's position in the extension cursor,
                            // counting skipped and failed rows. For example, the third row gets 2.
                            instanceId = instanceId + count;
                            String widgetkey = getWidgetkeyByExtensionId(widgetList, extensionId);
                            AhaLog.d("setinstanceId:" + instanceId + "," + widgetkey);

                            // A widget extension is added only when it also uses the control or
                            // notification API. Otherwise it is dropped without a log entry.
                            if (isSmartEyeglassWidget(usesControlApi, usesNotificationApi)) {
                                newAeaList.add(aeaFactory.createNewWidgetAea(lwmId, name,
                                        packageName, apiUsageConfig,
                                        appLevelImageUriString, extensionKey,
                                        configurationActivity, configurationText, iconUri, widgetkey,
                                        instanceId));

                            }

                        } else {

                            newAeaList.add(aeaFactory.createNewAea(lwmId, name, packageName,
                                    apiUsageConfig,
                                    appLevelImageUriString, extensionKey,
                                    configurationActivity, configurationText, iconUri));
                        }

                        timings.addSplit("Creating Aea object.");
                    } else {
                        // Reached when the extension has no notification support and its
                        // ApiRegistration row, if any, flags no API.
                        AhaLog.d("Skipped adding extension: %s, wrong hostAppPkgName: %s", name,
                                extensionHostAppPkgName);
                    }
                } catch (Exception e) {
                    AhaLog.d(e, "Failed adding extension: %d", Integer.valueOf(count));
                }
                count++;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        timings.dumpToLog();

        return newAeaList;
    }

    private boolean isSmartEyeglassWidget(boolean usesControlApi, boolean usesNotificationApi) {
        return usesControlApi || usesNotificationApi;

    }

    /**
     * Appends to widgets and leaves it untouched when SmartConnect is too old. Rows that throw a
     * RuntimeException are logged and skipped.
     */
    private void readSmartConnectWidgetValues(ArrayList<WidgetValues> widgets) {
        if (!isWatchFaceWidgetSupportedBySmartConnect()) {
            AhaLog.d("Skipped loading widgets from too old SmartConnect.");
            return;
        }
        Cursor c = contentResolver.query(Registration.WidgetRegistration.URI,
                null,
                null,
                null,
                null);
        try {
            if (c != null) {
                AhaLog.d("Found %d widgets in SmartConnect.", Integer.valueOf(c.getCount()));
                while (c.moveToNext()) {
                    try {
                        WidgetValues widget = readSmartConnectWidget(c);
                        if (widget != null) {
                            widgets.add(widget);
                        }
                    } catch (RuntimeException e) {
                        AhaLog.d("Failed querying for new events.", e);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Maps the extension id to its API registration id for this host. Returns the key of the first
     * widget with that id, or null when none matches.
     */
    private String getWidgetkeyByExtensionId(ArrayList<WidgetValues> widgetList, int id) {

        long registrationid = ExtensionUtils.getRegistrationId(this.context, hostAppPkgName,
                id);
        String key = null;
        for (WidgetValues widget : widgetList) {
            if (widget.getApiRegistrationId() == registrationid) {
                key = widget.getKey();
                return key;
            }
        }
        AhaLog.d("cannot found widget key");
        return key;
    }

    /**
     * getColumnIndexOrThrow throws when a column is missing, and the caller then skips the row.
     * This method never returns null.
     */
    private synchronized WidgetValues readSmartConnectWidget(Cursor c) {
        String key = c.getString(c
                .getColumnIndexOrThrow("key"));
        long apiRegistrationId = c.getLong(c
                .getColumnIndexOrThrow("apiRegistrationId"));

        AhaLog.d("readSmartConnectWidget" + key + "," + apiRegistrationId);
        return new WidgetValues(key, apiRegistrationId);

    }

    /**
     * The first row whose version reads without error decides the result: true for version 3 or
     * higher. Rows that throw are logged and the next row is tried.
     */
    private boolean isWatchFaceWidgetSupportedBySmartConnect() {
        Cursor c = contentResolver.query(
                Registration.Version.URI,
                null,
                null,
                null,
                null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    try {
                        return c.getInt(c
                                .getColumnIndexOrThrow("version")) >= 3;
                    } catch (RuntimeException e) {
                        AhaLog.d("Failed querying SmartConnect version.", e);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // In case version query returned nothing.
        return false;
    }

    /**
     * Pairs a widget key with the ApiRegistration id it belongs to.
     */
    private class WidgetValues {
        WidgetValues(String key, long apiRegistrationId) {
            this.key = key;
            this.apiRegistrationId = apiRegistrationId;
        }

        final String key;
        final long apiRegistrationId;

        public String getKey() {
            return key;
        }

        public long getApiRegistrationId() {
            return apiRegistrationId;
        }

    }

}
