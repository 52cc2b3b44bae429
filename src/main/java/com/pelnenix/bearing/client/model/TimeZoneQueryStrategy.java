/*
 * Builds SQL fragments that shift stored session start times from the event's zone into the
 * preferred zone and turn them into day keys. The constructor does all zone work once: it fixes
 * the offset difference as a SQLite strftime modifier and formats the event's first and last days.
 * The getters then only concatenate strings around the start_datetime column, so one instance
 * serves every query for that event and zone pair.
 */
package com.pelnenix.bearing.client.model;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SQL fragments for schedule queries in the preferred time zone. Session times are stored in the
 * event's local time ("yyyy-MM-dd HH:mm:ss.SSS"); when another zone is preferred they are shifted
 * by the difference of the two zones' offsets. A day is keyed as "YYYY MM dd e" (e = ISO day of
 * week, 1 = Monday), the key format of the schedule date spinner.
 */
public class TimeZoneQueryStrategy {

    /**
     * SQLite modifier such as "'+420 minutes'", quoted so it can be pasted into strftime as a
     * literal.
     */
    private final String shiftModifier;
    private final String eventStartDate;
    private final String eventEndDate;

    public TimeZoneQueryStrategy(@NonNull Event event, @NonNull TimeZone preferredTimeZone) {
        TimeZone eventZone = TimeZoneDisplay.eventTimeZone(event);
        Date reference = event.getStartDate();
        // Offsets are taken at the event's start (or now when it has none) so the shift includes
        // daylight saving as it stands on that day; a single fixed shift is used for all rows.
        long at = (reference != null) ? reference.getTime() : System.currentTimeMillis();
        // Example: preferred zone UTC+2 (7200000 ms) and event zone UTC-5 (-18000000 ms) give
        // 25200000 / 60000 = 420 minutes.
        long shiftMinutes = (preferredTimeZone.getOffset(at) - eventZone.getOffset(at)) / 60000L;
        this.shiftModifier = String.format(Locale.US, "'%+d minutes'", shiftMinutes);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(eventZone);
        Date start = event.getStartDate();
        Date end = event.getEndDate();
        // A missing start or end becomes a date beyond any real row, so the before or after test
        // never matches.
        this.eventStartDate = (start != null) ? day.format(start) : "0000-01-01";
        this.eventEndDate = (end != null) ? day.format(end) : "9999-12-31";
    }

    /** The table (or view) to read from. */
    @NonNull
    public String getTableOrSubquery(@NonNull String table) {
        return table;
    }

    /**
     * Keeps milliseconds through %f so the shifted value has the same text shape as the stored
     * one.
     */
    private String shifted(String column) {
        return "strftime('%Y-%m-%d %H:%M:%f', " + column + ", " + shiftModifier + ")";
    }

    /** The day key of a row's start time in the preferred zone. */
    @NonNull
    public String getDisplayTimeExpression() {
        String start = shifted("start_datetime");
        // strftime %w counts Sunday as 0, so (w + 6) % 7 + 1 maps Sunday 0 to 7 and Monday 1 to 1,
        // giving the ISO weekday of the key.
        return "(strftime('%Y %m %d', " + start + ") || ' ' || ((CAST(strftime('%w', " + start + ") AS INTEGER) + 6) % 7 + 1))";
    }

    /** Compared with a day key ("= ?"). */
    @NonNull
    public String getDateComparisonExpression() {
        return getDisplayTimeExpression();
    }

    /** Rows starting before the event's first day. */
    @NonNull
    public String getBeforeEventExpression() {
        // Compares the unshifted stored date with the event's day in its own zone, so both sides
        // are in event time.
        return "date(start_datetime) < '" + eventStartDate + "'";
    }

    /** Rows starting after the event's last day. */
    @NonNull
    public String getAfterEventExpression() {
        return "date(start_datetime) > '" + eventEndDate + "'";
    }
}
