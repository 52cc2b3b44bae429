/*
 * Checked exception carrying a message and, optionally, the failure that caused it.
 */
package com.pelnenix.bearing.client.util.db;

/**
 * A schema migration could not be planned or run.
 */
public class MigrationException extends Exception {
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
