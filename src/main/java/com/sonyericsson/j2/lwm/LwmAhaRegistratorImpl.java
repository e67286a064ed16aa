package com.sonyericsson.j2.lwm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.StringUtil;
import com.sonyericsson.j2.config.DeviceConfig;
import com.sonyericsson.j2.config.DisplayConfig;
import com.sonyericsson.j2.config.HostAppConfig;
import com.sonyericsson.j2.config.InputConfig;
import com.sonyericsson.j2.config.KeyPadConfig;
import com.sonyericsson.j2.config.LedConfig;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.config.SensorConfig;
import com.sonyericsson.j2.config.SensorsConfig;
import com.sonyericsson.j2.config.WidgetConfig;

/**
 * The general purpose of this class is to store AHA configuration in the LWM ContentResolver.
 */
public class LwmAhaRegistratorImpl implements LwmAhaRegistrator {

    /**
     * Shared by all instance methods; the static overloads take the resolver as an argument
     * instead.
     */
    private final ContentResolver contentResolver;

    /**
     * Creates an instance of this class.
     *
     * @param contentResolver
     *            to use when changing the LWM registration database.
     */
    public LwmAhaRegistratorImpl(final ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Register all values in the LWM database according to the values set in the LwmAhaConfig
     * object, unless the host application is already registered.
     *
     * @param config
     *            to use for registering values into LWM
     *
     * @return bool true if success
     */
    @Override
    public boolean registerAha(final LwmAhaConfig config) {
        // Registration runs only when no single host app row matches the package. An already
        // registered package keeps its device, display, widget, sensor and input rows untouched,
        // even if the config has changed.
        if (!isHostAppRegistered(contentResolver, config.getHostAppConfig().getAhaPackageName())) {
            int appId, deviceId;
            // Order matters: the host app ID becomes the device row's hostAppId, and the device ID
            // then keys every capability row below. No ID is checked here, so whatever a step
            // returns is passed on to the next one.
            appId = insertHostApp(config.getHostAppConfig());
            deviceId = insertDeviceAppValues(appId, config.getDeviceConfig());
            insertDisplayValues(deviceId, config.getDisplayConfig());
            insertWidgetValues(deviceId, config.getWidgetConfig());
            insertSensors(deviceId, config.getSensorConfig());
            insertInputValues(deviceId, config.getInputConfig());
        }
        // Returns true whether rows were inserted, skipped or failed. The static methods only log
        // their failures.
        return true;
    }

    /**
     * Inserts host application values
     *
     * @param config
     *            The host application configuration.
     *
     * @return The host application ID if successfully added, -1 otherwise.
     */
    public int insertHostApp(final HostAppConfig config) {
        return insertHostApp(contentResolver, config.getVersion(), config.getAhaPackageName(),
                config.usesNotificationApiVersion(), config.usesWidgetApiVersion(),
                config.usesControlApiVersion(), config.usesSensorApiVersion(),
                config.getIconWidth(), config.getIconHeight());
    }

    /**
     * Inserts device properties
     *
     * @param appId
     *            Your host register application ID.
     * @param dc
     *            The device configuration.
     *
     * @return The device ID if successfully added, -1 otherwise.
     */
    public int insertDeviceAppValues(final int appId, final DeviceConfig dc) {
        return insertDeviceAppValues(contentResolver, appId, dc.getModel(), dc.getType(),
                dc.getSubType(), dc.getMarketingName(), dc.getVendor(), dc.getUid(),
                dc.getFirmwareVersion(), dc.getWidgetHeight(), dc.getWidgetWidth(),
                dc.hasVibrator(), dc.hasLayoutSupport());
    }

    /**
     * Inserts display capability values
     *
     * @param deviceId
     *            The device ID
     * @param dc
     *            The display configuration.
     */
    public void insertDisplayValues(final int deviceId, final DisplayConfig dc) {
        insertDisplayValues(contentResolver, deviceId, dc.getDisplayWidth(),
                dc.getDisplayHeight(), dc.getColors(), dc.getRefreshRate(), dc.getLatency(),
                dc.hasTapTouch(), dc.hasMotionTouch());
    }

    /**
     * Inserts the sensor type and sensor values of every configured sensor.
     *
     * @param deviceId
     *            The device ID
     * @param sensorsConfig
     *            The sensors configuration.
     */
    public void insertSensors(final int deviceId, final SensorsConfig sensorsConfig) {
        // Each sensor first resolves its type row. Sensors of the same type get the same type ID,
        // because insertSensorTypeValues returns an existing row when the type is already stored.
        for (SensorConfig sc : sensorsConfig.getSensors()) {
            int sensorTypeId = insertSensorTypeValues(contentResolver, sc.getType());
            insertSensorValues(contentResolver, deviceId, sensorTypeId, sc.getSensorId(),
                    sc.getResolution(), sc.getMinimumDelay(), sc.getMaxRange(),
                    sc.supportsInterruptMode() ? 1 : 0, sc.getName());
        }
    }

    /**
     * Inserts the key pad type and input values of every configured key.
     *
     * @param deviceId
     *            The device ID
     * @param inputConfig
     *            The input configuration.
     */
    public void insertInputValues(final int deviceId, final InputConfig inputConfig) {
        // Same pattern as for sensors: the keypad type row is looked up or created, then linked to
        // the device through an input row.
        for (KeyPadConfig keyConfig : inputConfig.getKeys()) {
            int keyPadId = insertKeyPadValues(contentResolver, keyConfig.getType());
            insertInputValues(contentResolver, deviceId, keyPadId, keyConfig.isEnabled());
        }
    }

    /**
     * Inserts widget values
     *
     * @param deviceId
     *            The device ID
     * @param wc
     *            The widget configuration.
     */
    public void insertWidgetValues(final int deviceId, final WidgetConfig wc) {
        // The device ID is passed as the displayId argument, so it lands in the widget row's
        // displayId column.
        insertWidgetValues(contentResolver, /* widgetId */0, deviceId, wc.getCellWidth(),
                wc.getCellHeight(), wc.getMaxWidth(), wc.getMaxHeight(),
                wc.getAccessoryState(), wc.getType());
    }

    /**
     * Inserts LED capability values
     *
     * @param deviceId
     *            The device ID
     * @param ledConfig
     *            The LED configuration.
     */
    public void insertLedValues(final int deviceId, final LedConfig ledConfig) {
        // Only one LED row per device is kept. A second call for the same device returns the
        // existing row and leaves its colors unchanged.
        insertLedValues(contentResolver, deviceId, ledConfig.getColors());
    }

    /**
     * Checks if a host application is registered in the LWM Database.
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param ahaPkgName
     *            Package name of the AHA/host application.
     *
     * @return bool true if host application is registered.
     */
    public static boolean isHostAppRegistered(final ContentResolver contentResolver,
            final String ahaPkgName) {
        Cursor c = null;
        try {
            String selection = StringUtil.format("%s = '%s'", "packageName",
                    ahaPkgName);
            c = contentResolver.query(Registration.HostApp.URI, null, selection, null, null);
            // Exactly one matching row counts as registered. Zero rows, several rows or a null
            // cursor all count as not registered.
            if ((c != null) && (c.getCount() == 1)) {
                return true;
            }
            return false;
        } finally {
            // Runs on every path, including the early return above, so the cursor is always closed
            // once it is obtained.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts host application values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param version
     *            Version of host application.
     * @param packageName
     *            The host application package name.
     * @param usesNotificationApiVersion
     *            Notification API version used.
     * @param usesWidgetApiVersion
     *            Widget API version used.
     * @param usesControlApiVersion
     *            Control API version used.
     * @param usesSensorApiVersion
     *            Sensor API version used.
     * @param iconWidth
     *            The launcher icon width in the accessory.
     * @param iconHeight
     *            The launcher icon height in the accessory.
     *
     * @return The host application ID if successfully added, -1 otherwise.
     */
    public static int insertHostApp(final ContentResolver contentResolver, final String version,
            final String packageName, final int usesNotificationApiVersion,
            final int usesWidgetApiVersion, final int usesControlApiVersion,
            final int usesSensorApiVersion, final int iconWidth, final int iconHeight) {
        Cursor c = null;
        // Stays -1 when any step throws or when the inserted row cannot be read back.
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("version", version);
            values.put("packageName", packageName);
            values.put("notificationApiVersion", usesNotificationApiVersion);
            values.put("widgetApiVersion", usesWidgetApiVersion);
            values.put("controlApiVersion", usesControlApiVersion);
            values.put("sensorApiVersion", usesSensorApiVersion);
            String selection = StringUtil.format("%s = '%s'", "packageName",
                    packageName);
            c = contentResolver.query(Registration.HostApp.URI, null, selection, null, null);
            // An existing row short-circuits the insert. Its ID is returned as is, and the stored
            // version and API levels are not updated. The finally block still closes the cursor.
            if (c.getCount() > 0) {
                AhaLog.d("Skipped inserting host app, already exists.");
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
                return id;
            }
            // The provider returns the URI of the new row, which is queried back to read the _id
            // column.
            c.close();
            Uri res = contentResolver.insert(Registration.HostApp.URI, values);
            c = contentResolver.query(res, null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }
            AhaLog.d("Inserted host app %s with id %d.", packageName, id);
        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM host app values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts device properties
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param appId
     *            Host application ID
     * @param model
     *            Model of device.
     * @param type
     *            Type of device.
     * @param subtype
     *            Sub type of device.
     * @param marketingName
     *            Marketing name of device.
     * @param vendor
     *            Vendor of device.
     * @param uid
     *            Uid of device.
     * @param firmwareVersion
     *            Firmware version of device.
     * @param widgetHeight
     *            Height of widget image in the device.
     * @param widgetWidth
     *            Width of widget image in the device.
     * @param hasVibrator
     *            boolean indicating vibrator available or not.
     * @param hasLayoutSupport
     *            integer indicating support for layout or not.
     *
     * @return The device ID if successfully added, -1 otherwise.
     */
    public static int insertDeviceAppValues(final ContentResolver contentResolver,
            final int appId, final String model, final String type, final String subtype,
            final String marketingName, final String vendor, final String uid,
            final String firmwareVersion, final int widgetHeight, final int widgetWidth,
            final boolean hasVibrator, final int hasLayoutSupport) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("firmwareVersion", firmwareVersion);
            values.put("hostAppId", appId);
            values.put("marketingName", marketingName);
            values.put("model", model);
            values.put("subType", subtype);
            values.put("type", type);
            values.put("uid", uid);
            values.put("vendor", vendor);
            // Booleans are stored as 1 or 0 in this column.
            values.put("vibrator", hasVibrator ? 1 : 0);
            values.put("widgetImageHeight", widgetHeight);
            values.put("widgetImageWidtht", widgetWidth);
            values.put("layoutSupport", hasLayoutSupport);

            // Check if it exists
            String selection = StringUtil.format(
                    "%s = %d AND %s = '%s' AND %s = '%s' AND %s = '%s' AND %s = '%s'",
                    "hostAppId", appId, "model", model,
                    "type", type, "marketingName", marketingName,
                    "vendor", vendor);
            c = contentResolver.query(Registration.Device.URI, null, selection, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }
            // Insertion happens only when the lookup found nothing. The lookup cursor is
            // reassigned below before the finally block runs.
            if (id == -1) {
                // Does not exist, insert it
                c.close();
                Uri res = contentResolver.insert(Registration.Device.URI, values);
                c = contentResolver.query(res, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getInt(c.getColumnIndex("_id"));
                }
            }
        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM device app values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts display capability values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param deviceId
     *            The device id
     * @param displayWidth
     *            Width of display.
     * @param displayHeight
     *            Height of display.
     * @param colors
     *            Number of simultaneous colors that can be represented by the accessory display.
     * @param refreshRate
     *            Refresh rate of display.
     * @param latency
     *            Latency of display.
     * @param tapTouch
     *            boolean indicating tap touch support
     * @param motionTouch
     *            boolean indicating motion touch support
     *
     * @return The display capability ID if successfully added, -1 otherwise.
     */
    public static int insertDisplayValues(final ContentResolver contentResolver,
            final int deviceId, final int displayWidth, final int displayHeight,
            final int colors, final int refreshRate, final int latency, final boolean tapTouch,
            final boolean motionTouch) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("deviceId", deviceId);
            values.put("width", displayWidth);
            values.put("height", displayHeight);
            values.put("colors", colors);
            values.put("refreshRate", refreshRate);
            values.put("latency", latency);
            // These two flags are put as Boolean values, unlike the vibrator flag above, which is
            // converted to an int.
            values.put("tapTouch", tapTouch);
            values.put("motionTouch", motionTouch);
            // Check if it exists
            String selection = StringUtil.format("%s = %d", "deviceId", deviceId);
            c = contentResolver.query(Registration.Display.URI, null, selection, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }
            if (id == -1) {
                // Does not exist, insert it
                c.close();
                Uri res = contentResolver.insert(Registration.Display.URI, values);
                c = contentResolver.query(res, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getInt(c.getColumnIndex("_id"));
                }
            }
        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM display values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts sensor type values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param type
     *            The sensor type
     *
     * @return The sensor type capability ID if successfully added, -1 otherwise.
     */
    public static int insertSensorTypeValues(final ContentResolver contentResolver,
            final String type) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            // Sensor type rows are matched by type alone and are not tied to a device, so all
            // devices with the same sensor type share one row.
            values.put("type", type);

            // Check if it exists
            String selection = StringUtil
                    .format("%s = '%s'", "type", type);
            c = contentResolver.query(Registration.SensorType.URI, null, selection, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
                return id;
            }

            // Does not exist, insert it
            c.close();
            Uri res = contentResolver.insert(Registration.SensorType.URI, values);
            c = contentResolver.query(res, null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }

        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM sensor values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts sensor capability values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param deviceId
     *            The device id
     * @param sensorTypeId
     *            The sensor type id
     * @param sensorId
     *            Sensor identifier defined by the sensor data API.
     * @param resolution
     *            Resolution.
     * @param delay
     *            Minimum delay.
     * @param maxRange
     *            Maximum range.
     * @param supportsInterruptMode
     *            Determines whether the sensor supports interruptible mode.
     * @param name
     *            The human readable sensor name
     *
     * @return The existing sensor capability ID, 1 if newly inserted, -1 on failure.
     */
    public static int insertSensorValues(final ContentResolver contentResolver,
            final int deviceId, final int sensorTypeId, final int sensorId, final int resolution,
            final int delay, final int maxRange, final int supportsInterruptMode,
            final String name) {
        Cursor c = null;
        int res = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("deviceId", deviceId);
            values.put("sensorTypeId", sensorTypeId);
            values.put("sensorId", sensorId);
            values.put("resolution", resolution);
            values.put("minimumDelay", delay);
            values.put("maximumRange", maxRange);
            values.put("sensorInterrupt", supportsInterruptMode);
            values.put("name", name);

            // The match uses every stored column. If any value changes, such as the resolution, a
            // new row is added next to the old one instead of the old one being updated.
            String selection = StringUtil
                    .format(
                            "%s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = '%s'",
                            "deviceId", deviceId, "sensorTypeId",
                            sensorTypeId, "sensorId", sensorId,
                            "resolution", resolution, "minimumDelay",
                            delay, "maximumRange", maxRange,
                            "sensorInterrupt", supportsInterruptMode,
                            "name", name);
            c = contentResolver.query(Registration.Sensor.URI, null, selection, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                res = c.getInt(c.getColumnIndex("_id"));
            }
            if (res == -1) {
                // The new row's URI is not read back; 1 marks "inserted" here, not the row ID.
                contentResolver.insert(Registration.Sensor.URI, values);
                res = 1;
            }

        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM sensor values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }

    /**
     * Inserts key pad type values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param type
     *            The key pad type
     *
     * @return The keypad type capability ID if successfully added, -1 otherwise.
     */
    public static int insertKeyPadValues(final ContentResolver contentResolver, final String type) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("type", type);
            // Check if it exists
            String selection = StringUtil.format("%s = '%s'", "type", type);

            c = contentResolver.query(Registration.KeyPad.URI, null, selection, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
                return id;
            }

            // Does not exist, insert it
            c.close();
            Uri res = contentResolver.insert(Registration.KeyPad.URI, values);
            c = contentResolver.query(res, null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM key pad values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts input capability values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param deviceId
     *            The device id
     * @param keyPadId
     *            the keypad id
     * @param enabled
     *            true if enabled
     *
     * @return The input capability ID if successfully added, -1 otherwise.
     */
    public static int insertInputValues(final ContentResolver contentResolver, final int deviceId,
            final int keyPadId, final boolean enabled) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("deviceId", deviceId);
            values.put("keyPadId", keyPadId);
            values.put("enabled", enabled);
            // Check if it exists
            String selection = StringUtil.format("%s = %d AND %s = %d", "deviceId",
                    deviceId, "keyPadId", keyPadId);

            c = contentResolver.query(Registration.Input.URI, null, selection, null, null);

            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
                return id;
            }

            // Does not exist, insert it
            c.close();
            Uri res = contentResolver.insert(Registration.Input.URI, values);
            c = contentResolver.query(res, null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }

        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM input values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Inserts LED capability values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param deviceId
     *            The device id
     * @param colors
     *            Number of simultaneous colors that can be represented by the accessory LED
     *
     * @return The LED capability ID if successfully added, -1 otherwise.
     */
    public static int insertLedValues(final ContentResolver contentResolver, final int deviceId,
            final int colors) {
        Cursor c = null;
        int id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("deviceId", deviceId);
            values.put("colors", colors);

            // Check if it exists
            String selection = StringUtil.format("%s = %d", "deviceId", deviceId);
            c = contentResolver.query(Registration.Led.URI, null, selection, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex("_id"));
            }
            if (id == -1) {
                // Does not exist, insert it
                c.close();
                Uri res = contentResolver.insert(Registration.Led.URI, values);
                c = contentResolver.query(res, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getInt(c.getColumnIndex("_id"));
                }
            }
        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM LED values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Set the connection status in the device table
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param connected
     *            boolean true if connected
     * @param marketingName
     *            String the name of the accessory.
     */
    public static void setAccessoryConnectionStatus(final ContentResolver contentResolver,
            final boolean connected, final String marketingName) {
        try {
            ContentValues val = new ContentValues();
            StringBuilder filter = new StringBuilder();
            // The filter matches every device row with this marketing name, whatever host app it
            // belongs to. All of them get the same status.
            filter.append("marketingName").append("=")
                    .append("'").append(marketingName).append("'");
            // The provider stores the connection status as 1 or 0.
            if (connected) {
                val.put("accessory_connected", 1);
            } else {
                val.put("accessory_connected", 0);
            }
            // If no row matches, nothing changes and no error is raised. Only runtime exceptions
            // are caught and logged.
            contentResolver.update(Registration.Device.URI, val, filter.toString(), null);
            AhaLog.d("Set accessory connection status in Lwm. Connected: %s", connected);
        } catch (RuntimeException e) {
            AhaLog.d(e, "Failed setting accessory connection status.");
        }
    }

    /**
     * Inserts widget capability values
     *
     * @param contentResolver
     *            ContentResolver to use.
     * @param id
     *            The widget id
     * @param displayId
     *            The display id
     * @param cell_width
     *            cell width
     * @param cell_height
     *            cell height
     * @param max_width
     *            max width
     * @param max_height
     *            max height
     * @param accessory_state
     *            The accessory state.
     * @param type
     *            The application type.
     *
     * @return The existing widget capability ID, 1 if newly inserted, -1 on failure.
     */
    public static int insertWidgetValues(final ContentResolver contentResolver, final int id,
            final int displayId, final int cell_width, final int cell_height, final int max_width,
            final int max_height, final int accessory_state, final String type) {
        Cursor c = null;
        int res = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("displayId", displayId);
            values.put("cellWidth", cell_width);
            values.put("cellHeight", cell_height);
            values.put("maxWidth", max_width);
            values.put("maxHeight", max_height);
            values.put("displayMode", accessory_state);
            values.put("type", type);

            // As for sensors, every stored column takes part in the match, so a changed value adds
            // a new widget row.
            String selection = StringUtil
                    .format(
                            "%s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = %d AND %s = '%s'",
                            "displayId", displayId, "cellWidth",
                            cell_width, "cellHeight", cell_height,
                            "maxWidth", max_width, "maxHeight",
                            max_height, "displayMode", accessory_state,
                            "type", type);
            c = contentResolver.query(Registration.Widget.URI, null, selection, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                res = c.getInt(c.getColumnIndex("_id"));
            }
            if (res == -1) {
                contentResolver.insert(Registration.Widget.URI, values);
                res = 1;
                // Logged only when a new row was inserted; a match found by the lookup stays
                // silent.
                AhaLog.d("register Widget Values");
            }

        } catch (final Exception e) {
            AhaLog.d(e, "Failed inserting LWM widget values.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }

}
