package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class SyncDateHelper.  Provides utility methods for converting between a Date object, a
 * ISO 8601 string (what we use to store dates in the database),  and other formats such as
 * date only strings, etc.
 *
 */
public class SyncDateHelper {
    private static final String TAG = "SyncDateHelper";

    SyncDateHelper() {

        initHubDateFormatter();
    }

    /**
     * Convert the given dt string from the hub in YYYY-MM-DDTHH:MM:SS.mmmmmm[+-]TZ quasi-ISO format
     * to a Date object.  Falls back to parsing a date only string.
     * @param dateString  dtString to convert.  This should really be formatted as
     *                    YYYY-MM-DDTHH:MM:SS.mmmmmm[+-]HHmm
     * @param dateStringTZ The timezone of the date string passed in.  If null, assumes dateString is UTC.
     * @return       Date obj equivalent.
     */
    public static Date getDate(String dateString, TimeZone dateStringTZ){
        if(dateString == null) {
            return null;
        }

        Date result = null;

        // This formatter is shared, so its time zone is set and used under one lock; another
        // thread could otherwise change the zone between set and parse.
        SimpleDateFormat localFormat = DateUtility.HUB_DATE_FORMATTER;
        synchronized (localFormat)
        {
            TimeZone timezone = (dateStringTZ == null) ? DateFormatterConstants.UTC_TZ : dateStringTZ;
            localFormat.setTimeZone(timezone);
            result = parseDateTimeString(dateString, localFormat);
        }

        if (result == null) {
            // This fallback runs outside the lock above and takes its own lock on a different
            // formatter.
            result = parseDateOnlyString(dateString, dateStringTZ);
        }

        if (result == null) {
            CCLogger.error(TAG, "getDate: failed to parse string to date.  string= " + dateString);
        }
        return result;
    }

    public static boolean isTimeWithinWindow(long time, String start, String end, TimeZone timeZone) {
        Date startDate = getDate(start, timeZone);
        Date endDate = getDate(end, timeZone);

        // The window includes start and excludes end; if either string fails to parse, getDate
        // returns null and the time is treated as outside the window.
        if (startDate == null || endDate == null) {
            return false;
        }
        return time>=startDate.getTime() && time<endDate.getTime();

    }

    /**
     * Convert the given dt string from the hub in quasi-ISO format to a Date object.
     * @param dateTimeString  dtString to convert.
     * @param formatter SimpleDateFormat to use to parse the date string.
     * @return       Date obj equivalent.
     */
    private static Date parseDateTimeString(String dateTimeString, SimpleDateFormat formatter) {
        if(dateTimeString == null) {
            return null;
        }
        Date date = null;
        try {
            date = formatter.parse(dateTimeString);
        } catch(ParseException e) {
            // if the timezone was UTC, then try the zulu formatter code path
            if(formatter.getTimeZone().equals(DateFormatterConstants.UTC_TZ)) {
                SimpleDateFormat zuluDateFormatter = DateUtility.ZULU_DATE_FORMATTER;
                try {
                    // The zulu formatter is shared but not locked here; it is reached only while
                    // the caller holds the lock on the hub formatter.
                    zuluDateFormatter.setTimeZone(formatter.getTimeZone()); // by default UTC
                    date = zuluDateFormatter.parse(dateTimeString);
                } catch(ParseException e1) {
                    // neither format matched; fall through with null
                }
            }
        }
        return date;
    }

    /**
     * Convert a date only string to a Date object.
     * @param dateString The string representation of the date (YYYY-MM-DD)
     * @param dateStringTZ  the timezone for the date string
     * @return   A Date obj representing the date string passed in.
     */
    public static Date parseDateOnlyString(String dateString, TimeZone dateStringTZ) {
        if(dateString == null) {
            return null;
        }
        Date result = null;

        if (dateStringTZ == null)
        {
            dateStringTZ = DateFormatterConstants.UTC_TZ;
        }

        SimpleDateFormat dbDateOnlySdf = DateUtility.DATE_ONLY_FORMATTER_DB;
        synchronized (dbDateOnlySdf)
        {
            try {
                dbDateOnlySdf.setTimeZone(dateStringTZ);
                result = dbDateOnlySdf.parse(dateString);
            } catch(ParseException e) {
                CCLogger.error(TAG, "parseDateTimeString",
                        String.format("Error [dateTimeString=%s, Error message = %s", dateString, e.getLocalizedMessage()), e);
            }
        }


        return result;
    }

    /**
     * Format a Date for storage in the database.  This is a quasi-ISO format as described earlier
     * in the comments for the getDate method.
     * @param date  the date obj to convert to String
     * @param timezone  The timezone to use for the string
     * @return      The quasi-ISO string.
     */
    public static String formatForDB(Date date, TimeZone timezone) {

        if (timezone == null)
        {
            timezone = DateFormatterConstants.UTC_TZ;
        }
        SimpleDateFormat dbSdf = DateUtility.HUB_DATE_FORMATTER;
        synchronized (dbSdf) {
            // The shared formatter's zone is changed under the lock and left that way; every other
            // user of it sets its own zone before use.
            dbSdf.setTimeZone(timezone);
            String result = dbSdf.format(date);
            return result;
        }
    }

    /**
	 *
	 * This formats a date only value for storing in the db, in the default timezone.
	 * Note that it ignores the time and stores as yyyy-MM-dd only.
	 * @param date
	 */

	protected String formatForDbDateOnly(Date date) {

		// A new formatter is built per call, so no lock is needed; the device's default zone
		// decides the day, e.g. 23:30 UTC can format as the next date.
		SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		localFormatter.setTimeZone(TimeZone.getDefault());

        return localFormatter.format(date);

	}

    /**
     * Each shared formatter is set to UTC here as the baseline zone before use.
     */
    private void initHubDateFormatter(){
        TimeZone utcTz = DateFormatterConstants.UTC_TZ;
        SimpleDateFormat localFormat = DateUtility.HUB_DATE_FORMATTER;
        if(!localFormat.getTimeZone().equals(utcTz)) {
            // The lock is on this helper instance, not the formatter, so it does not exclude the
            // getDate and formatForDB methods, which lock the formatter itself.
            synchronized (this) {
                localFormat.setTimeZone(utcTz);
            }
        }
        localFormat = DateUtility.DATE_ONLY_FORMATTER_DB;
        if(!localFormat.getTimeZone().equals(utcTz)) {
            synchronized (this) {
                localFormat.setTimeZone(utcTz);
            }
        }
        localFormat = DateUtility.ISO8601_FULL_FORMATTER;
        if(!localFormat.getTimeZone().equals(utcTz)) {
            synchronized (this) {
                localFormat.setTimeZone(utcTz);
            }
        }
    }
}
