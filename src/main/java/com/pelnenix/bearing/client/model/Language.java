/*
 * Holds a single shared locale, captured once when the class is loaded.
 */
package com.pelnenix.bearing.client.model;

import java.util.Locale;

/**
 * The locale used to format dates and names shown to the user.
 */
public final class Language {

    /** The device's locale when the app started. */
    public static final Locale defaultLocale = Locale.getDefault();

    /**
     * Private, so the class is never instantiated.
     */
    private Language() {
    }
}
