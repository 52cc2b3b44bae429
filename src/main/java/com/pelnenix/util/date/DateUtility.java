/*
 * Converts between Date values and the text used by the database, REST calls and the UI, and does
 * minute, day and quarter-hour arithmetic through Calendar. Stored strings are parsed by
 * stringToDate, which tries a fixed list of UTC patterns in order and accepts only one that
 * consumes the whole string. Display helpers build a fresh formatter per call in the requested
 * zone, the device zone when none is given. The shared static formatters are mutable; formatDate
 * and localDateStringForDateAndFormat lock on the instance, and the latter swaps its zone only
 * inside that lock.
 */
package com.pelnenix.util.date;

import android.content.Context;
import android.text.format.DateUtils;

import com.pelnenix.bearing.client.model.ScheduleItem;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date parsing and formatting. The shared formatters are not thread safe: callers that change
 * their time zone lock on them (see SyncDateHelper).
 *
 * Formats: the hub/database stores "yyyy-MM-dd HH:mm:ss.SSS" (HUB_DATE_FORMATTER), REST and JSON
 * use UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" (ZULU, fractional seconds accepted when parsing), and
 * date-only columns "yyyy-MM-dd".
 */
public final class DateUtility {

    /**
     * Each shared formatter is one mutable instance for the whole process; formatDate and
     * localDateStringForDateAndFormat synchronize on the instance they get, and any other use
     * across threads needs the same lock.
     */
    public static final SimpleDateFormat HUB_DATE_FORMATTER = utc("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Formatting always drops milliseconds, so 10:00:00.750 prints as T10:00:00Z.
     */
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new ZuluDateFormat();
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = utc("yyyy-MM-dd");
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = utc("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Uses the device locale for month names and AM/PM and, having no zone set, the default zone
     * in effect when this class is loaded.
     */
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());

    private static final String REST_URL_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DEVICE_DATE_PATTERN = "yyyy-MM-dd";
    /** Dates at or before this instant stand for "no date" (the distant past). */
    private static final long DISTANT_PAST_MILLIS = TimeUnit.DAYS.toMillis(1);

    private DateUtility() {
    }

    /**
     * Locale.US keeps digits and month names ASCII whatever the device locale; each call returns a
     * new instance, so a caller using it locally shares no state.
     */
    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format;
    }

    /**
     * Per-thread cache of formatters by pattern (Locale.US, UTC like the hub and database
     * strings).
     */
    public static final class DateFormatHolder {
        /**
         * Each thread sees its own map, so formatters from here are never shared between threads;
         * entries stay for the thread's life, one per distinct pattern.
         */
        private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS =
                ThreadLocal.withInitial(HashMap::new);

        private DateFormatHolder() {
        }

        public static SimpleDateFormat formatFor(String pattern) {
            Map<String, SimpleDateFormat> formats = FORMATS.get();
            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.US);
                formats.put(pattern, format);
            }
            // The zone is reset on every call because a caller may have changed it on the cached
            // instance, so the result is UTC each time.
            format.setTimeZone(DateFormatterConstants.UTC_TZ);
            return format;
        }
    }

    /**
     * UTC "yyyy-MM-dd'T'HH:mm:ss'Z'"; parsing also takes fractional seconds.
     */
    private static final class ZuluDateFormat extends SimpleDateFormat {
        private final SimpleDateFormat withMillis = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        ZuluDateFormat() {
            super(REST_URL_PATTERN, Locale.US);
            setTimeZone(DateFormatterConstants.UTC_TZ);
        }

        @Override
        public Date parse(String text, ParsePosition pos) {
            int start = pos.getIndex();
            // Copies the outer zone so a zone set on this formatter also applies to the fractional
            // form.
            withMillis.setTimeZone(getTimeZone());
            Date date = withMillis.parse(text, pos);
            if (date != null) {
                return date;
            }
            // A failed parse leaves an error index; restoring the start index and clearing the
            // error gives the plain pattern a clean try. "2024-03-01T10:00:00Z" fails above where
            // ".SSS" expects a dot and finds 'Z', then parses here.
            pos.setIndex(start);
            pos.setErrorIndex(-1);
            return super.parse(text, pos);
        }
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parses a server or database date: hub format (UTC), Zulu, ISO 8601 with offset, or a plain
     * date. Null when none fits.
     */
    public static Date stringToDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Order matters: the first pattern that parses the whole string wins, so hub forms come
        // first and the bare date last. "2024-03-01 10:00:00" fails the first pattern, which needs
        // ".SSS", and matches the second; a "+02:00" offset matches XXX, "+0200" only Z.
        SimpleDateFormat[] formats = {
                utc("yyyy-MM-dd HH:mm:ss.SSS"),
                utc("yyyy-MM-dd HH:mm:ss"),
                utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                utc(REST_URL_PATTERN),
                utc("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
                utc("yyyy-MM-dd'T'HH:mm:ssXXX"),
                utc("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
                utc("yyyy-MM-dd'T'HH:mm:ssZ"),
                utc("yyyy-MM-dd")
        };
        for (SimpleDateFormat format : formats) {
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The full-length check rejects prefix matches: "2024-03-01 junk" parses under the
            // last pattern but leaves the index at 10 of 15, so null is returned.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Parses value with pattern in the given zone (device zone if null); null on failure.
     */
    public static Date stringToDate(String pattern, String value, TimeZone timeZone) {
        if (pattern == null || value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        try {
            // Unlike the overload above, DateFormat.parse(String) succeeds on a prefix, so text
            // after a match is ignored.
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A calendar (in the parser's zone) for value, or null if it does not parse.
     */
    public static Calendar parseDate(String value, SimpleDateFormat parser) {
        if (value == null || parser == null) {
            return null;
        }
        try {
            Date date = parser.parse(value);
            // The calendar takes the parser's zone, so its fields read out in the zone the text
            // was parsed in; trailing text is ignored here as well.
            Calendar calendar = Calendar.getInstance(parser.getTimeZone());
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- formatting

    public static String formatDatetimeForRESTURL(Date date) {
        if (date == null) {
            return null;
        }
        // A new UTC formatter per call, so no lock is needed; milliseconds are dropped.
        return utc(REST_URL_PATTERN).format(date);
    }

    /**
     * "yyyy-MM-dd" in the device time zone; sorts like the event list's start/end dates.
     */
    public static String formatDateToDeviceTimezone(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DEVICE_DATE_PATTERN, Locale.US);
        // Device zone, not UTC: 2024-03-01T23:30Z on a device at UTC+2 gives "2024-03-02".
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat format, TimeZone timeZone) {
        if (date == null || format == null) {
            return null;
        }
        // Locking the shared instance keeps every other caller that locks it from formatting
        // during the temporary zone; the previous zone is restored before the lock is released.
        synchronized (format) {
            TimeZone previous = format.getTimeZone();
            format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
            String text = format.format(date);
            format.setTimeZone(previous);
            return text;
        }
    }

    public static String formattedTimestamp(String pattern, Date date, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        // A null date gives "" rather than null; the device locale localizes month and day names,
        // unlike the US-locale formatters from utc.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatDate(Date date, SimpleDateFormat format) {
        if (date == null || format == null) {
            return "";
        }
        // Same lock as localDateStringForDateAndFormat, so this never formats while that method
        // has the zone swapped.
        synchronized (format) {
            return format.format(date);
        }
    }

    /**
     * Full weekday name ("Monday") in the given zone.
     */
    public static String formatDayOfWeekForDate(Date date, TimeZone timeZone) {
        return formattedTimestamp("EEEE", date, timeZone);
    }

    /**
     * A localized date range for the event directory ("Jan 5 – 7, 2025"); timeZoneId null means
     * the device zone.
     */
    public static String formatDateRange(Context context, long startMillis, long endMillis, String timeZoneId) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        // DateUtils treats the end as exclusive; add one ms so a range ending at midnight keeps
        // its last day.
        long end = endMillis > startMillis ? endMillis + 1 : startMillis;
        // An end at or before the start collapses to the start, giving a single date. A new
        // Formatter per call matters because DateUtils appends into the formatter's builder.
        return DateUtils.formatDateRange(context, new java.util.Formatter(new StringBuilder(), Locale.getDefault()),
                startMillis, end, flags, timeZoneId).toString();
    }

    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone) {
        return formatDisplayableStartAndEndDate(start, end, timeZone, false);
    }

    /**
     * "Mon, Jan 5, 9:00 AM - 10:30 AM" (end day repeated when it differs), in the given zone;
     * with showTimeZone the zone's short name is appended.
     */
    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone, boolean showTimeZone) {
        if (start == null) {
            return "";
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // Start, end and the same-day test all use one zone, so 11 PM to 1 AM in that zone shows
        // both days: "Mon, Jan 5, 11:00 PM - Tue, Jan 6, 1:00 AM".
        StringBuilder text = new StringBuilder(formattedTimestamp("EEE, MMM d, h:mm a", start, zone));
        if (end != null) {
            Calendar startCal = Calendar.getInstance(zone);
            startCal.setTime(start);
            Calendar endCal = Calendar.getInstance(zone);
            endCal.setTime(end);
            text.append(" - ");
            text.append(formattedTimestamp(isSameDay(startCal, endCal) ? "h:mm a" : "EEE, MMM d, h:mm a", end, zone));
        }
        if (showTimeZone) {
            // The short name follows whether start falls in daylight time, so America/New_York
            // gives EST in January and EDT in July.
            text.append(' ').append(zone.getDisplayName(zone.inDaylightTime(start), TimeZone.SHORT, Locale.getDefault()));
        }
        return text.toString();
    }

    /**
     * The same, for database strings (hub format, UTC).
     */
    public static String formatDisplayableStartAndEndDate(String start, String end) {
        // Strings go through stringToDate; an unparsable start gives "" and an unparsable end
        // leaves only the start part.
        return formatDisplayableStartAndEndDate(stringToDate(start), stringToDate(end), TimeZone.getDefault(), false);
    }

    public static String formatDisplayableStartAndEndDate(String start, String end, TimeZone timeZone, boolean showTimeZone) {
        return formatDisplayableStartAndEndDate(stringToDate(start), stringToDate(end), timeZone, showTimeZone);
    }

    /**
     * "9:00 AM - 10:30 AM" in the device zone.
     */
    public static String formatDisplayableStartAndEndTime(Date start, Date end) {
        if (start == null) {
            return "";
        }
        String text = formattedTimestamp("h:mm a", start, null);
        // Both times use the device zone through formattedTimestamp's null default; a null end
        // gives the start time alone.
        return end == null ? text : text + " - " + formattedTimestamp("h:mm a", end, null);
    }

    /**
     * "Just now", "5 minutes ago", "Yesterday", ... relative to now.
     */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        // Anything within a minute either way, including up to a minute ahead, is "Just now";
        // otherwise DateUtils gives the phrase at minute resolution, so 5 min 40 s ago reads as 5
        // minutes ago.
        if (Math.abs(now - date.getTime()) < DateUtils.MINUTE_IN_MILLIS) {
            return "Just now";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    // ---------------------------------------------------------------- arithmetic

    public static long getElapsedTimeInSecondsSinceCreation(Date created) {
        return getElapsedTimeInSecondsSinceCreation(created, false);
    }

    /**
     * Seconds from created until now; with absolute, a date in the future also gives a positive
     * number. Null gives 0.
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date created, boolean absolute) {
        if (created == null) {
            return 0;
        }
        // toSeconds truncates toward zero, so 1,999 ms gives 1 and -1,999 ms gives -1; a future
        // date gives a negative count unless absolute.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - created.getTime());
        return absolute ? Math.abs(seconds) : seconds;
    }

    /**
     * Whole minutes from second to first (negative when first is earlier).
     */
    public static int differenceInMinutes(Date first, Date second) {
        // Truncates toward zero: 90 seconds apart gives 1 or -1, 59 seconds gives 0.
        return (int) TimeUnit.MILLISECONDS.toMinutes(first.getTime() - second.getTime());
    }

    public static int absoluteDifferenceInMinutes(Date first, Date second) {
        return Math.abs(differenceInMinutes(first, second));
    }

    /**
     * The default start for a new custom activity: now rounded up to the next quarter hour, in
     * the event's zone.
     */
    public static Date getCustomActivityStartDateTime(Date now, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(now);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds are cleared before rounding: 10:07:42 becomes 10:07, remainder 7 adds 8 minutes,
        // giving 10:15; Calendar.add carries into hour and day, so 23:52 gives 00:00 the next day.
        int minute = calendar.get(Calendar.MINUTE);
        int remainder = minute % 15;
        if (remainder != 0) {
            calendar.add(Calendar.MINUTE, 15 - remainder);
        }
        return calendar.getTime();
    }

    /**
     * The quarter of the hour the calendar's minute falls in.
     */
    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendar) {
        // Minutes 0–14, 15–29, 30–44 and 45–59 map to the four intervals in order, so minute 29
        // gives INTERVAL_15.
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 15) {
            return ScheduleItem.TimeInterval.INTERVAL_00;
        } else if (minute < 30) {
            return ScheduleItem.TimeInterval.INTERVAL_15;
        } else if (minute < 45) {
            return ScheduleItem.TimeInterval.INTERVAL_30;
        }
        return ScheduleItem.TimeInterval.INTERVAL_45;
    }

    // ---------------------------------------------------------------- comparisons

    public static boolean isSameDay(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return false;
        }
        // Fields are read in each calendar's own zone, so two calendars for one instant in
        // different zones can fall on different days.
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // Both calendars take the device zone.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return isSameDay(a, b);
    }

    /**
     * Whether the calendar's day is today in the calendar's own zone.
     */
    public static boolean isToday(Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        // Now is taken in the calendar's zone, so today means today there, not on the device.
        return isSameDay(calendar, Calendar.getInstance(calendar.getTimeZone()));
    }

    /**
     * Whether a "yyyy-MM-dd" date is today in the given zone.
     */
    public static boolean isToday(String date, TimeZone timeZone) {
        if (date == null) {
            return false;
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // Builds today's "yyyy-MM-dd" in the zone through the shared DATE_ONLY_FORMATTER_DB under
        // its lock, then prefix-matches, so "2024-03-01 10:00:00.000" counts on 2024-03-01.
        return date.startsWith(localDateStringForDateAndFormat(new Date(), DATE_ONLY_FORMATTER_DB, zone));
    }

    public static boolean isDistantPast(Date date) {
        // The cutoff is 86,400,000 ms, one day after the epoch, so null, epoch 0 and anything up
        // to 1970-01-02T00:00:00Z count.
        return date == null || date.getTime() <= DISTANT_PAST_MILLIS;
    }

    /**
     * Whether the calendar's day and hour are the current day and hour in its zone.
     */
    public static boolean isCurrentHour(Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        Calendar now = Calendar.getInstance(calendar.getTimeZone());
        // HOUR_OF_DAY runs 0–23 in the calendar's zone, so 14:05 matches a current time of 14:59
        // on the same day.
        return isSameDay(calendar, now) && calendar.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY);
    }
}
