/*
 * Translates names between camelCase and snake_case. The snake_case direction is done here
 * character by character; the reverse is handed to StringUtility.
 */
package com.pelnenix.util;

/**
 * Converts between the server's snake_case JSON names and camelCase class/property names.
 */
public final class JSONStringUtility {

    private JSONStringUtility() {
    }

    /**
     * "ScheduleItem" or "scheduleItem" becomes "schedule_item"; runs of capitals are kept
     * together ("URLLink" gives "url_link").
     */
    public static String underscoreString(String camel) {
        if (camel == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(camel.length() + 8);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                // An underscore goes before a capital that follows a lowercase letter or a digit,
                // so "page2Title" gives "page2_title".
                boolean previousLower = i > 0 && (Character.isLowerCase(camel.charAt(i - 1)) || Character.isDigit(camel.charAt(i - 1)));
                boolean nextLower = i + 1 < camel.length() && Character.isLowerCase(camel.charAt(i + 1));
                boolean previousUpper = i > 0 && Character.isUpperCase(camel.charAt(i - 1));
                // Inside a run of capitals, an underscore is added only before the capital that
                // starts a new word, the one followed by a lowercase letter. For "URLLink", the
                // second L has an uppercase letter before it and 'i' after it, which gives
                // "url_link". The check on the last character keeps a hyphen or space already
                // turned into '_' from being doubled.
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '_'
                        && (previousLower || (previousUpper && nextLower))) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));
            } else if (c == '-' || c == ' ') {
                builder.append('_');
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * "schedule_item" becomes "scheduleItem".
     */
    public static String camelizeString(String underscored) {
        return StringUtility.toCamelCase(underscored, true);
    }
}
