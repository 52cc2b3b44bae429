/*
 * Holds one UTC TimeZone instance that the date helpers assign to their formatters.
 */
package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Shared date constants.
 */
public final class DateFormatterConstants {
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    private DateFormatterConstants() {
    }
}
