/*
 * Each test boots the app, inserts sources and events into the notification provider through the
 * ContentResolver, and idles the main looper so the change reaches the engine's event provider
 * before counts, order, read state or callbacks are checked. The observer added in setUp appends
 * one entry to calls per callback, so tests compare calls.toString() with the exact sequence
 * expected. The helpers return the row id parsed from the inserted URI, which later updates and
 * queries use to address one event.
 */
package com.sonyericsson.j2.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import com.draratro.smarteyeglass.MisiAha;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import start.Boot;

/**
 * The engine's event provider (CachingEventProvider over LwmEventProvider, as MisiEngineFactory
 * builds it) on events that an extension has put in the manager stand-in. Every change in the
 * manager reaches the provider through the engine's content observer, on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.draratro.activityengine", "com.draratro.wifi"})
public class LwmEventsTest {

    private static final String MAIL = "com.example.mail";

    private MisiAha app;
    private ContentResolver resolver;
    private EventProvider events;
    /** What the provider told its observers, one "callback:package" entry per call. */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = Boot.startApp();
        resolver = app.getContentResolver();
        events = app.getAhaEngine().getEventProvider();
        events.addObserver(new EventObserver() {
            @Override
            public void onUnreadEventsAdded(Source source) {
                calls.add("added:" + source.getPackageName());
            }

            @Override
            public void onOldEventsAddedOrDeleted(Source source) {
                calls.add("old:" + source.getPackageName());
            }

            @Override
            public void onAllEventsDeleted(Source source) {
                calls.add("deleted:" + source.getPackageName());
            }

            @Override
            public void onUnreadCountChanged(Source source) {
                calls.add("unread:" + source.getPackageName());
            }
        });
    }

    @Test
    public void eventFromManagerIsCountedReadAndMarkedRead() {
        long sourceId = insertSource(MAIL);
        long eventId = insertEvent(sourceId, "Lunch?", 1000L);
        // Without this idle the content observer has not run and calls would still be empty.
        ShadowLooper.idleMainLooper();
        assertEquals("[added:" + MAIL + "]", calls.toString());

        assertEquals(1, events.getUnreadEventCount());
        Event event = events.getEvent(MAIL, 0);
        assertEquals("Lunch?", event.getTitle());
        assertEquals(MAIL, event.getSource().getPackageName());

        // Marking read changes the cached event and writes readStatus 1 back to the manager row,
        // which is checked by querying that row directly.
        events.markEventAsRead(event);
        assertTrue(event.isRead());
        assertEquals(0, events.getUnreadEventCount());
        assertEquals(1, readStatus(eventId));
        // The manager's change then comes back through the observer; the event already exists, so
        // it is reported as an unread count change, not as an added event.
        ShadowLooper.idleMainLooper();
        assertEquals("[added:" + MAIL + ", unread:" + MAIL + "]", calls.toString());
    }

    @Test
    public void refreshReportsNewUnreadEventsOnceAndSourceEmptied() {
        long sourceId = insertSource(MAIL);
        insertEvent(sourceId, "One", 1000L);
        ShadowLooper.idleMainLooper();

        // Nothing changed: the unread event is not new any more.
        events.refresh();
        // refresh with nothing changed adds no callback, so the list still holds only the first
        // one.
        assertEquals("[added:" + MAIL + "]", calls.toString());

        // A delete with no selection removes every event; the emptied source is reported as
        // deleted and its count falls to 0.
        resolver.delete(Notification.SourceEvent.URI, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("[added:" + MAIL + ", deleted:" + MAIL + "]", calls.toString());
        assertEquals(0, events.getTotalEventCount(MAIL));
    }

    @Test
    public void eventsAreListedNewestFirstWithoutDisabledExtensions() {
        long mail = insertSource(MAIL);
        insertEvent(mail, "Older", 1000L);
        long newer = insertEvent(mail, "Newer", 2000L);
        insertEvent(insertSource("com.example.chat"), "Chat", 3000L);
        // Written straight to the manager without idling the looper; the reads below still see
        // Newer as read.
        markReadInManager(newer);

        assertEquals("Newer", events.getEvent(MAIL, 0).getTitle());
        assertEquals("Older", events.getEvent(MAIL, 1).getTitle());
        // The newest unread event is shown first.
        assertEquals(1, events.getIndexOfFirstEventToShow(MAIL));
        // Index 0 holds Newer, already read, so the first unread is Older at 1; the unread count
        // is 2, Older plus Chat from the other source.
        assertEquals(2, events.getUnreadEventCount());

        // Disabling the chat extension hides its events: the unread count drops from 2 to 1 and
        // chat reports no events at all.
        app.getAhaEngine().getAhaSettings().enableAea("com.example.chat", false);
        assertEquals(1, events.getUnreadEventCount());
        assertEquals(0, events.getTotalEventCount("com.example.chat"));
    }

    @Test
    public void cachedEventIsReadAgainAfterManagerChangesIt() {
        long eventId = insertEvent(insertSource(MAIL), "Lunch?", 1000L);
        ShadowLooper.idleMainLooper();
        assertFalse(events.getEvent(MAIL, 0).isRead());

        // The phone marks the event read in the manager.
        markReadInManager(eventId);
        // After the idle the provider has taken the manager's change, so the event it returns now
        // reads as read rather than the earlier unread copy.
        ShadowLooper.idleMainLooper();

        assertTrue(events.getEvent(MAIL, 0).isRead());
    }

    @Test
    public void eventsOfPackagesWhoseNamesRunTogetherAreKeptApart() {
        long mail = insertSource(MAIL);
        for (int i = 0; i <= 10; i++) {
            insertEvent(mail, "Mail " + i, 1000L + i);
        }
        // Other is at 5000, newer than all eleven mail events at 1000 to 1010; counted under MAIL
        // it would take index 0 and push Mail 0 to index 11.
        insertEvent(insertSource(MAIL + "1"), "Other", 5000L);

        assertEquals("Other", events.getEvent(MAIL + "1", 0).getTitle());
        // The oldest of the eleven is the mail package's own.
        assertEquals("Mail 0", events.getEvent(MAIL, 10).getTitle());
    }

    @Test
    public void focusedEventLevelEmptiedSwitchesToTheNoEventsControl() {
        // Registers MAIL as an extension with a key, so that getAea(MAIL) below has an extension
        // to find.
        ContentValues extension = new ContentValues();
        extension.put("name", MAIL);
        extension.put("packageName", MAIL);
        extension.put("notificationApiVersion", 1);
        extension.put("extension_key", "mail-key");
        resolver.insert(Registration.Extension.URI, extension);
        insertEvent(insertSource(MAIL), "Lunch?", 1000L);
        ShadowLooper.idleMainLooper();
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        accessory.focusAea(app.getAhaEngine().getAeaProvider().getAea(MAIL));
        accessory.setLevel(AccessoryState.MenuLevel.EventLevel);
        // Read by reflection from the engine's private field; while events exist nothing controls
        // the stack yet.
        ControlLevelAeaStack stack =
                ReflectionHelpers.getField(app.getAhaEngine(), "mControlAeaStack");
        assertNull(stack.getControllingAea());

        // Emptying the focused source's events while at event level hands control to NoEventsAea.
        resolver.delete(Notification.SourceEvent.URI, null, null);
        ShadowLooper.idleMainLooper();

        assertTrue(stack.getControllingAea() instanceof NoEventsAea);
    }

    @Test
    // Event reads the clock itself, so its package is instrumented for the sandbox's clock.
    @Config(instrumentedPackages = "com.sonyericsson.j2.content")
    public void eventFromLateYesterdayLocallyIsShownAsYesterday() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is set here and restored in finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Now 08:00 in Tokyo, 15 March 2024; the event at 23:00 the evening before.
            long now = 1710457200000L;
            // Advances the sandbox clock until its uptime equals now, the time Event reads as the
            // present.
            ShadowSystemClock.advanceBy(now - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
            // 9 hours is 32,400,000 ms, so the event falls at 23:00 local time on the previous
            // day.
            insertEvent(insertSource(MAIL), "Late", now - 9 * 3600 * 1000L);
            assertEquals("Yesterday", events.getEvent(MAIL, 0).getFormattedPublishedTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // The package name also fills userId and name; the returned id is what insertEvent takes as
    // sourceId.
    private long insertSource(String packageName) {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("userId", packageName);
        values.put("name", packageName);
        return ContentUris.parseId(resolver.insert(Notification.Source.URI, values));
    }

    private long insertEvent(long sourceId, String title, long publishedTime) {
        ContentValues values = new ContentValues();
        values.put("sourceId", sourceId);
        values.put("title", title);
        values.put("message", title + " message");
        values.put("publishedTime", publishedTime);
        return ContentUris.parseId(resolver.insert(Notification.SourceEvent.URI, values));
    }

    // Updates the one row addressed by its id; it does not idle the looper, so callers idle when
    // the provider must see the change.
    private void markReadInManager(long eventId) {
        ContentValues values = new ContentValues();
        values.put("readStatus", 1);
        resolver.update(ContentUris.withAppendedId(Notification.SourceEvent.URI, eventId), values,
                null, null);
    }

    // Reads readStatus of the event's row straight from the manager, not through the provider; the
    // cursor is closed even if the read fails.
    private int readStatus(long eventId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(Notification.SourceEvent.URI,
                eventId), new String[] {"readStatus"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
