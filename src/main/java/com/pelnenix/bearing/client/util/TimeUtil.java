/*
 * Formats a date in UTC with a fresh formatter on each call, so no formatter is shared between
 * threads.
 */
package com.pelnenix.bearing.client.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.util.date.DateFormatterConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for stored settings.
 */
public final class TimeUtil {
    /** Default format: UTC, ISO 8601 with milliseconds. */
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private TimeUtil() {
    }

    /** The date in UTC, in the given pattern (the default format when null). */
    @NonNull
    public static String getFormattedDate(@NonNull Date date, @Nullable String pattern) {
        // Locale.US keeps digits and other symbols in ASCII whatever the device locale, and UTC
        // makes the literal Z in the default pattern true.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern != null ? pattern : DEFAULT_FORMAT, Locale.US);
        formatter.setTimeZone(DateFormatterConstants.UTC_TZ);
        return formatter.format(date);
    }
}
