/*
 * Checked exception for a response body that cannot be read as a Result; the no-argument form uses
 * a generic message.
 */
package com.pelnenix.net.response;

/**
 * A response body could not be turned into a {@link Result}.
 */
public class ResultException extends Exception {
    public ResultException() {
        super("Invalid result");
    }

    public ResultException(String message) {
        super(message);
    }

    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
