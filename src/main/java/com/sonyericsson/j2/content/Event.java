/*
 * Holds one event: its id, source, title, message, image URIs, contact fields, read flag and
 * publish time. Only the read flag can change after construction. The publish time is formatted
 * relative to now, and events not from today are shifted to whole days first. Equality and hashing
 * use only lwmId, and compare orders events newest first.
 */
package com.sonyericsson.j2.content;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.TimeZone;

public class Event {
    private int lwmId;
    private String title;
    private String message;
    private String profileImageUri;
    private String eventImageUri;
    private Source source;
    private AhaTextImage eventTextImage;

    private long mPublishedTime;
    private String mTimeStamp;
    private boolean isRead;
    private AhaImageFactory imageFactory;
    private String displayName;
    private String contactsReference;

    public Event(int lwmId,
            Source source,
            String title,
            String message,
            long publishedTimeLong,
            String timeStamp,
            int isRead,
            String eventImageUri,
            String profileImageUri,
            AhaImageFactory imageFactory,
            String displayName,
            String contactsReference) {

        this.imageFactory = imageFactory;
        this.lwmId = lwmId;
        this.source = source;

        // Only exactly 1 marks the event read; any other value leaves it unread.
        if (isRead == 1) {
            setRead(true);
        }

        this.title = title;
        this.message = message;
        mPublishedTime = publishedTimeLong;
        mTimeStamp = timeStamp;
        this.eventImageUri = eventImageUri;
        this.profileImageUri = profileImageUri;
        this.displayName = displayName;
        this.contactsReference = contactsReference;
    }

    public int getLwmId() {
        return lwmId;
    }

    public String getTitle() {
        return title;
    }

    public long getPublishedTime() {
        return mPublishedTime;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public String getMessage() {
        return message;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Builds a new image through the factory on every call; nothing is cached here.
     */
    public AhaImage getProfileImage() {
        return imageFactory.createProfileImage(this);

    }

    public String getProfileImageUri() {
        return profileImageUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContactsReference() {
        return contactsReference;
    }

    public Source getSource() {
        return source;
    }

    /**
     * True only when the time is zero and those four fields are null. The event image URI, lwmId
     * and source are not checked.
     */
    public boolean isEmpty() {
        return mPublishedTime == 0
                && displayName == null
                && profileImageUri == null
                && message == null
                && title == null;

    }

    /**
     * Uses the short, abbreviated form.
     */
    public String getFormattedPublishedTime() {
        return getFormattedPublishedTime(true);
    }

    public String getFormattedPublishedTime(boolean shortFormat) {
        long time = System.currentTimeMillis();
        long publishedTime = getPublishedTime();

        // If not published today, shift to whole days relative to now.
        if (!DateUtils.isToday(publishedTime)) {
            // Julian days with the local offset count local days. Example: published two days ago
            // at 08:00, now 17:00, it becomes now minus exactly 48 hours, so only the day count
            // shows.
            TimeZone zone = TimeZone.getDefault();
            // The zone offset is in milliseconds, so dividing by 1000 gives the seconds that
            // getJulianDay takes.
            int differenceInDays = Time.getJulianDay(publishedTime,
                    zone.getOffset(publishedTime) / 1000)
                    - Time.getJulianDay(time, zone.getOffset(time) / 1000);
            publishedTime = time + differenceInDays
                    * DateUtils.DAY_IN_MILLIS;
        }

        // A future time less than an hour ahead gets one extra minute. Example: 30 seconds ahead
        // becomes 90 seconds ahead before formatting.
        if (publishedTime > time && publishedTime - time < DateUtils.HOUR_IN_MILLIS) {
            publishedTime += DateUtils.MINUTE_IN_MILLIS;
        }

        // Both forms use minutes as the smallest unit; the short form adds FORMAT_ABBREV_ALL.
        if (shortFormat) {
            return DateUtils.getRelativeTimeSpanString(
                    publishedTime, time, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_ALL
                    )
                    .toString();
        } else {
            return DateUtils.getRelativeTimeSpanString(
                    publishedTime, time,
                    DateUtils.MINUTE_IN_MILLIS
                    )
                    .toString();
        }
    }

    /**
     * Compares Event. Newest Event is smaller than the oldest.
     */
    public int compare(Event event) {
        // Example: if this event is at 100 and the other at 200, the result is 1, so the older
        // event sorts after the newer one.
        return Long.valueOf(event.getPublishedTime()).compareTo(getPublishedTime());
    }

    public String getEventImageUri() {
        return eventImageUri;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        try {
            // A null argument passes the cast and fails the null check, and any other type fails
            // the cast; both give false.
            Event event = (Event) obj;
            isEqual = event != null && lwmId == event.getLwmId();
        } catch (ClassCastException e) {
            isEqual = false;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses lwmId alone, matching equals.
        return lwmId;
    }
}
