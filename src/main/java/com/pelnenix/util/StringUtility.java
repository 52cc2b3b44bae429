/*
 * Static helpers for null-tolerant string work: blank checks, path joining, word counts, Base64
 * decoding to text, camel-casing separated names, trailing-whitespace trimming, joining and
 * fixed-locale lowercasing. Most return null, zero or an empty string for null input instead of
 * throwing. convertBase64String trims its result through trimTrailingWhitespace, and
 * stringByAddingPathComponent uses isNullOrEmpty to pick which side to keep.
 */
package com.pelnenix.util;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * Small string helpers shared across the app.
 */
public final class StringUtility {

    private StringUtility() {
    }

    /**
     * True for null, for an empty or blank CharSequence, and for the string "null".
     */
    public static boolean isNullOrEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Any object is tested through its toString(), so a non-string whose text is blank or
        // exactly "null" also counts; the "null" test is case-sensitive and untrimmed, so " null"
        // and "NULL" do not match.
        String text = value.toString();
        return text.trim().isEmpty() || "null".equals(text);
    }

    /**
     * Joins two path parts with exactly one separator between them.
     */
    public static String stringByAddingPathComponent(String path, String component) {
        // With both parts empty the component comes back as given, possibly null. With "/" as
        // separator, "a/" + "/b", "a/" + "b", "a" + "/b" and "a" + "b" all give "a/b".
        if (isNullOrEmpty(path)) {
            return component;
        }
        if (isNullOrEmpty(component)) {
            return path;
        }
        boolean endsWithSeparator = path.endsWith(File.separator);
        boolean startsWithSeparator = component.startsWith(File.separator);
        if (endsWithSeparator && startsWithSeparator) {
            return path + component.substring(1);
        }
        if (endsWithSeparator || startsWithSeparator) {
            return path + component;
        }
        return path + File.separator + component;
    }

    /**
     * Number of whitespace-separated words; 0 for null or blank text.
     */
    public static int getWordCount(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        // Trimming first keeps a leading empty token out of the split, and a run of whitespace
        // splits once, so "  one\ttwo   three " gives 3.
        return trimmed.split("\\s+").length;
    }

    /**
     * Decodes a Base64 (default or URL-safe, padded or not) string to UTF-8 text, without
     * trailing line breaks.
     */
    public static String convertBase64String(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] bytes;
        try {
            // If the default-alphabet decode throws IllegalArgumentException, the same text is
            // decoded again with the URL-safe alphabet; an exception from that second decode
            // reaches the caller.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            bytes = Base64.decode(base64, Base64.URL_SAFE);
        }
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        // Bytes that are not valid UTF-8 become replacement characters rather than an error, and
        // only the end is trimmed, so leading whitespace stays.
        return trimTrailingWhitespace(decoded).toString();
    }

    /**
     * "cc_nav_bar_color" or "cc-nav-bar-color" becomes "ccNavBarColor" when lowerFirst (the form
     * app setting names take), else "CcNavBarColor".
     */
    public static String toCamelCase(String text, boolean lowerFirst) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean upperNext = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == '-' || c == ' ') {
                // A separator before any kept character sets no flag, so leading separators vanish
                // and repeated ones act as one: "__cc--nav" gives "ccNav".
                upperNext = builder.length() > 0;
                continue;
            }
            // Only the first kept character and the one after a separator change case; the rest
            // keep theirs, so "user_ID" gives "userID".
            if (builder.length() == 0) {
                builder.append(lowerFirst ? Character.toLowerCase(c) : Character.toUpperCase(c));
            } else if (upperNext) {
                builder.append(Character.toUpperCase(c));
            } else {
                builder.append(c);
            }
            upperNext = false;
        }
        return builder.toString();
    }

    /**
     * Removes whitespace (including line breaks) from the end, keeping spans of a Spanned text.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Character.isWhitespace does not count the no-break space U+00A0, so that character stops
        // the trim; all-whitespace text gives an empty sequence.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    public static String trimTrailingWhitespace(String text) {
        if (text == null) {
            return null;
        }
        // The cast selects the CharSequence overload; without it the call would resolve to this
        // method and never return.
        return trimTrailingWhitespace((CharSequence) text).toString();
    }

    public static String componentsJoinedByString(Collection<?> components, String separator) {
        if (components == null) {
            return "";
        }
        // An empty collection also gives ""; a null element is appended as "null", and the
        // separator goes only between elements: [a, b, c] with ", " gives "a, b, c".
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = components.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String lowercase(String text) {
        // Locale.US fixes the case mapping, so under a Turkish device locale "TITLE" still gives
        // "title" rather than a dotless ı.
        return text == null ? null : text.toLowerCase(Locale.US);
    }
}
