/*
 * Trims every part once at construction and turns null into "", so toString works only with
 * non-null strings that have no surrounding spaces.
 */
package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * A person's name as shown: the display name when there is one, else "first last" (with the
 * suffix after it); with the INITIALS format only the initials of first and last name ("JS").
 */
public class FullName {
    /** Format flag: initials only. */
    public static final int INITIALS = 202;

    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String suffix;
    /**
     * The shorter constructors pass 0 for the normal format; any value other than INITIALS behaves
     * the same way.
     */
    private final int format;

    public FullName(@Nullable String firstName, @Nullable String lastName, @Nullable String displayName) {
        this(firstName, lastName, displayName, null, 0);
    }

    public FullName(@Nullable String firstName, @Nullable String lastName, @Nullable String displayName, @Nullable String suffix) {
        this(firstName, lastName, displayName, suffix, 0);
    }

    public FullName(@Nullable String firstName, @Nullable String lastName, @Nullable String displayName, int format) {
        this(firstName, lastName, displayName, null, format);
    }

    private FullName(String firstName, String lastName, String displayName, String suffix, int format) {
        this.firstName = trim(firstName);
        this.lastName = trim(lastName);
        this.displayName = trim(displayName);
        this.suffix = trim(suffix);
        this.format = format;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String initial(String name) {
        // Takes the first character and upper-cases it in the default locale: "john" gives "J",
        // and an empty part gives nothing.
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    @NonNull
    @Override
    public String toString() {
        if (format == INITIALS) {
            // Initials ignore the display name and the suffix: ("john", "smith") gives "JS", and a
            // last name alone gives a single letter.
            return initial(firstName) + initial(lastName);
        }
        // A display name of only spaces is trimmed to empty, so the first and last name are used
        // instead.
        if (!displayName.isEmpty()) {
            return displayName;
        }
        StringBuilder name = new StringBuilder(firstName);
        if (!lastName.isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName);
        }
        // The suffix never stands alone: ("Ann", "", "", "Jr.") gives "Ann Jr.", but with no first
        // or last name the result is "".
        if (!suffix.isEmpty() && name.length() > 0) {
            name.append(' ').append(suffix);
        }
        return name.toString();
    }
}
