package com.sonyericsson.extras.liveware.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;

/*
 * Stand-in for the content providers of the Liveware Manager app (package
 * com.sonyericsson.extras.liveware): its registration database (host apps, devices and their
 * capabilities, extensions and their API registrations) and its notification database (sources
 * and events). One provider answers both authorities, over an in-memory SQLite database, with one
 * table per URI of the Registration and Notification stand-ins. Selections are run as the app
 * gives them. Only runs under Robolectric; ManagerStandIn installs it.
 */
public class ManagerProvider extends ContentProvider {

    /** One table of the manager, the URI that serves it and its columns besides _id. */
    private static final class Table {
        final Uri uri;
        final String name;
        final String columns;
        /** What a query reads from; differs from name only for a join. */
        final String from;
        /** The _id column as a row URI selects it. */
        final String idColumn;

        Table(Uri uri, String name, String columns) {
            this(uri, name, columns, name, "_id");
        }

        Table(Uri uri, String name, String columns, String from, String idColumn) {
            this.uri = uri;
            this.name = name;
            this.columns = columns;
            this.from = from;
            this.idColumn = idColumn;
        }
    }

    private static final Table[] TABLES = {
        new Table(Registration.HostApp.URI, "host_application",
                "packageName TEXT, version TEXT, notificationApiVersion INTEGER,"
                + " widgetApiVersion INTEGER, controlApiVersion INTEGER, sensorApiVersion INTEGER"),
        new Table(Registration.Device.URI, "device",
                "hostAppId INTEGER, model TEXT, type TEXT, subType TEXT, marketingName TEXT,"
                + " vendor TEXT, uid TEXT, firmwareVersion TEXT, vibrator INTEGER,"
                + " widgetImageHeight INTEGER, widgetImageWidtht INTEGER, layoutSupport INTEGER,"
                + " accessory_connected INTEGER DEFAULT 0"),
        new Table(Registration.Display.URI, "display",
                "deviceId INTEGER, width INTEGER, height INTEGER, colors INTEGER,"
                + " refreshRate INTEGER, latency INTEGER, tapTouch INTEGER, motionTouch INTEGER"),
        new Table(Registration.SensorType.URI, "sensor_type", "type TEXT"),
        new Table(Registration.Sensor.URI, "sensor",
                "deviceId INTEGER, sensorTypeId INTEGER, sensorId INTEGER, resolution INTEGER,"
                + " minimumDelay INTEGER, maximumRange INTEGER, sensorInterrupt INTEGER,"
                + " name TEXT"),
        new Table(Registration.KeyPad.URI, "keypad", "type TEXT"),
        new Table(Registration.Input.URI, "input",
                "deviceId INTEGER, keyPadId INTEGER, enabled INTEGER"),
        new Table(Registration.Led.URI, "led", "deviceId INTEGER, colors INTEGER"),
        new Table(Registration.Widget.URI, "widget",
                "displayId INTEGER, cellWidth INTEGER, cellHeight INTEGER, maxWidth INTEGER,"
                + " maxHeight INTEGER, displayMode INTEGER, type TEXT"),
        new Table(Registration.Extension.URI, "extension",
                "name TEXT, packageName TEXT, notificationApiVersion INTEGER DEFAULT 0,"
                + " extensionIconUri TEXT, iconLargeUri TEXT, extension_key TEXT,"
                + " configurationActivity TEXT, configurationText TEXT"),
        new Table(Registration.ApiRegistration.URI, "api_registration",
                "extensionId INTEGER, hostAppPackageName TEXT,"
                + " widgetApiVersion INTEGER DEFAULT 0, controlApiVersion INTEGER DEFAULT 0,"
                + " sensorApiVersion INTEGER DEFAULT 0, controlBackIntercept INTEGER DEFAULT 0"),
        new Table(Registration.WidgetRegistration.URI, "widget_registration",
                "apiRegistrationId INTEGER, \"key\" TEXT"),
        new Table(Registration.Version.URI, "version", "version INTEGER"),
        new Table(Notification.Source.URI, "source",
                "packageName TEXT, userId TEXT, name TEXT, iconUri1 TEXT, iconUri2 TEXT,"
                + " iconUriBlackWhite TEXT, action_1 TEXT, action_2 TEXT, action_3 TEXT,"
                + " action_icon_1 TEXT, action_icon_2 TEXT, action_icon_3 TEXT,"
                + " textToSpeech TEXT"),
        // Events are written to the event table and read joined with their source, so that the
        // source's packageName can select them.
        new Table(Notification.SourceEvent.URI, "event",
                "sourceId INTEGER, title TEXT, message TEXT, publishedTime INTEGER,"
                + " timeStamp TEXT, readStatus INTEGER DEFAULT 0, display_name TEXT, image_uri TEXT,"
                + " profile_image_uri TEXT, contacts_reference TEXT",
                "event JOIN source ON (event.sourceId = source._id)", "event._id"),
    };

    /** Match codes: 2 * index for a table URI, 2 * index + 1 for one of its row URIs. */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteOpenHelper openHelper;

    private volatile boolean hostPermitted = true;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < TABLES.length; i++) {
            Uri uri = TABLES[i].uri;
            String path = uri.getPath().substring(1);
            uriMatcher.addURI(uri.getAuthority(), path, 2 * i);
            uriMatcher.addURI(uri.getAuthority(), path + "/#", 2 * i + 1);
        }
        // No name: the database lives in memory as long as this provider.
        openHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Table table : TABLES) {
                    db.execSQL("CREATE TABLE " + table.name
                            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table.columns + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Lets the manager refuse the host app, as it does for a host it has not permitted: every
     * call then throws a SecurityException.
     */
    void setHostPermitted(boolean permitted) {
        hostPermitted = permitted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        Table table = TABLES[match / 2];
        if (match % 2 == 1) {
            selection = rowSelection(table, selection);
            selectionArgs = rowSelectionArgs(uri, selectionArgs);
        }
        Cursor c = openHelper.getReadableDatabase().query(table.from, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into a row: " + uri);
        }
        long id = openHelper.getWritableDatabase().insert(TABLES[match / 2].name, null, values);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        Table table = TABLES[match / 2];
        if (match % 2 == 1) {
            selection = rowSelection(table, selection);
            selectionArgs = rowSelectionArgs(uri, selectionArgs);
        }
        int count = openHelper.getWritableDatabase().update(table.name, values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        Table table = TABLES[match / 2];
        if (match % 2 == 1) {
            selection = rowSelection(table, selection);
            selectionArgs = rowSelectionArgs(uri, selectionArgs);
        }
        int count = openHelper.getWritableDatabase().delete(table.name, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Checks the caller and finds the match code of a URI. */
    private int match(Uri uri) {
        if (!hostPermitted) {
            throw new SecurityException("Host app not permitted by the manager: " + uri);
        }
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    /** The row's id goes first, as the first argument; a given selection is added to it. */
    private static String rowSelection(Table table, String selection) {
        String row = table.idColumn + " = ?";
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
