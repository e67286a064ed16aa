package com.sonyericsson.j2.content;

import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.j2.AhaLog;

/**
 * Provides source objects based on content from the Liveware Manager.
 */
public class LwmSourceProvider extends SourceProvider {
    private final ContentResolver contentResolver;

    /**
     * Initializes this provider.
     * @param contentResolver
     */
    public LwmSourceProvider(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public Source getSourceById(int sourceId) {
        // sourceId is an int, so the selection is always numeric, for example "_id=12".
        String selection = "_id=" + sourceId;
        return querySource(selection, null);
    }

    @Override
    public Source getFirstSourceByPackageName(String packageName) {
        // The package name is matched against the userId column. It is bound as a selection
        // argument, not inserted into the text.
        String selection = "userId = ?";
        return querySource(selection, new String[] {
            packageName
        });
    }

    /**
     * Returns the first row that converts without an exception, and tries the next row when one
     * fails. Returns null for a null or empty cursor, or when no row converts. The finally block
     * closes the cursor on the early return too.
     */
    private Source querySource(String selection, String[] selectionArgs) {
        AhaLog.d("Querying source: %s", selection);
        Cursor c = null;
        try {
            c = contentResolver.query(Notification.Source.URI, null,
                    selection, selectionArgs, null);
            while (c != null && c.getCount() > 0 && !c.isLast()) {
                c.moveToNext();
                try {
                    Source source = createSourceFromCursorRow(c);
                    return source;
                } catch (Exception e) {
                    AhaLog.d(e, "Failed getting source: %s.", selection);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private Source createSourceFromCursorRow(Cursor c) {
        String packageName = c.getString(c.getColumnIndex("packageName"));
        int sourceId = c.getInt(c.getColumnIndex("_id"));
        String name = c.getString(c.getColumnIndex("name"));
        String iconUri1 = c.getString(c.getColumnIndex("iconUri1"));
        String iconUri2 = c.getString(c.getColumnIndex("iconUri2"));
        String iconBlackWhiteUri = c.getString(c.getColumnIndex("iconUriBlackWhite"));
        String action1 = c.getString(c.getColumnIndex("action_1"));
        String action2 = c.getString(c.getColumnIndex("action_2"));
        String action3 = c.getString(c.getColumnIndex("action_3"));
        String actionIcon1 = c.getString(c.getColumnIndex("action_icon_1"));
        String actionIcon2 = c.getString(c.getColumnIndex("action_icon_2"));
        String actionIcon3 = c.getString(c.getColumnIndex("action_icon_3"));
        String ttsStartingText = c.getString(c.getColumnIndex("textToSpeech"));
        Source source = new Source(sourceId, packageName, name,
                iconUri1, iconUri2, iconBlackWhiteUri,
                action1, action2, action3,
                actionIcon1, actionIcon2, actionIcon3, ttsStartingText);
        return source;
    }
}
