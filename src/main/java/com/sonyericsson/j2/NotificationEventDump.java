package com.sonyericsson.j2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * class for Notification Event debug .
 */
public class NotificationEventDump {

    /**
     * the log tag to use.
     */
    private static String logTag = "NotificationEventDump";

    /**
     * set the log tag to use.
     * 
     * @param tag the log tag to use.
     */
    public static void setLogTag(final String tag) {
        logTag = tag;
    }

    /**
     * return true if logging is enable.
     * 
     * @return true if logging is enable.
     */
    public static boolean isLoggable() {
        // The tag set by setLogTag also names the dump directory, so changing it moves where dumps
        // go.
        return Log.isLoggable(logTag, Log.DEBUG);
    }

    /**
     * dump all notification event.
     * @param packeageName target package name to extract.
     * @param contentResolver ContentProvider resolver.
     */
    public static void dumpAllEvent(final String packeageName, final ContentResolver contentResolver) {
        // Nothing is queried or written unless DEBUG logging is enabled for the tag.
        if (!isLoggable()) {
            return;
        }

        // add to filter
        StringBuffer filter = new StringBuffer();
        filter.append("(");
        filter.append("packageName");
        filter.append(" = ?)");

        // add "sourceId" to "GROUP BY"
        filter.append(" GROUP BY ").append("sourceId");

        Cursor c = null;
        try {
            // Get the sourceIds of the package's events
            c = contentResolver.query(Notification.SourceEvent.URI, new String[] {
                    "sourceId"
            }, filter.toString(), new String[] {
                    packeageName
            }, null);

            // The cursor starts before the first row, so each pass moves one row ahead and stops
            // once the last row has been handled. With 3 rows, the passes visit positions 0, 1 and
            // 2, then isLast breaks. A null or empty cursor skips the loop.
            while ((c != null) && (c.getCount() > 0)) {
                if (c.isLast()) {
                    break;
                }
                c.moveToNext();
                String[] projection = getEventProjection();
                String sortOrder = "publishedTime" + " DESC";
                StringBuffer filter1 = new StringBuffer();
                // The sourceId is written into the selection as an integer, so no selection
                // arguments are passed.
                filter1.append("sourceId").append(" = ")
                        .append(c.getInt(0));
                Cursor event_cur = contentResolver.query(Notification.SourceEvent.URI, projection,
                        filter1.toString(), null, sortOrder);

                // makeDumpFile adds a timestamp, giving a name of the form
                // <package>_SouceID_<id>_<timestamp>.
                File file = makeDumpFile(packeageName + "_"
                        + "SouceID_"
                        + c.getInt(c.getColumnIndex("sourceId")));

                execFileDump(file, event_cur);
                if (event_cur != null) {
                    event_cur.close();
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // private

    /**
     * make dump file.
     * @param packeageName target package name to extract.
     * @return File
     */
    private static File makeDumpFile(final String packeageName) {
        // Creates <external storage>/<logTag> if absent, then an empty file named
        // <name>_yyyyMMddHHmmssSSS. Failures of mkdir and createNewFile are ignored, and the File
        // is returned whether or not it exists.
        File file = null;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path += "/" + logTag;
        file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }

        Date date = new Date(System.currentTimeMillis());
        // The millisecond stamp keeps names distinct unless two dumps fall in the same
        // millisecond.
        SimpleDateFormat DirNameformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        path += "/" + packeageName + "_" + DirNameformat.format(date);
        file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }
        return file;
    }

    /**
     * dump notification event to file.
     * @param file dump file
     * @param c Cursor of event data base
     */
    private static void execFileDump(final File file, final Cursor c) {
        // Writing the cursor to the file is not implemented.
    }

    /**
     * the columns of a dumped event.
     * 
     * @return The event projection.
     */
    private static String[] getEventProjection() {
        return new String[] {
                "event._id",
                "sourceId",
                "title",
                "message",
                "publishedTime",
                "timeStamp",
                "readStatus",
                "display_name"
        };
    }
}
