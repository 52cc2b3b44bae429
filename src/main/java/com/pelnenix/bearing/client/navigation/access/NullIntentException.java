/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown when no Intent can be built for a URL.
 */
public class NullIntentException extends Exception {
    public NullIntentException(String message) {
        super(message);
    }
}
