/*
 * Turns a count into badge text and returns an empty string for zero or negative counts.
 */
package com.pelnenix.bearing.client.util;

import java.util.Locale;

/**
 * Text of a count badge: the number, "99+" above 99, or empty (no badge) for none.
 */
public final class BadgeCounter {
    public static final int MAX_DISPLAYED_COUNT = 99;

    private BadgeCounter() {
    }

    public static String getCountString(int count) {
        if (count <= 0) {
            return "";
        }
        if (count > MAX_DISPLAYED_COUNT) {
            // Counts over the limit collapse to one label, e.g. 150 gives "99+"; digits follow the
            // default locale.
            return String.format(Locale.getDefault(), "%d+", MAX_DISPLAYED_COUNT);
        }
        return String.format(Locale.getDefault(), "%d", count);
    }
}
