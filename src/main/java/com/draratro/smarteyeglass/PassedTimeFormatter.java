package com.draratro.smarteyeglass;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.TimeZone;

public class PassedTimeFormatter {
    protected String getFormattedTime(long timestamp) {
        long now = System.currentTimeMillis();
        int flag = DateUtils.FORMAT_ABBREV_ALL;
        // override date formatting if timestamp is from another day
        if (!(DateUtils.isToday(timestamp))) {
            // The day gap is counted in Julian days at the local offset. For example, two days earlier
            // maps to now minus 48 hours, which yields whole-day wording.
            TimeZone zone = TimeZone.getDefault();
            int gap = Time.getJulianDay(timestamp, zone.getOffset(timestamp) / 1000)
                    - Time.getJulianDay(now, zone.getOffset(now) / 1000);
            timestamp = now + gap * DateUtils.DAY_IN_MILLIS;
        }

        return DateUtils
                .getRelativeTimeSpanString(timestamp,
                        now,
                        DateUtils.MINUTE_IN_MILLIS,
                        flag).toString();

    }

}
