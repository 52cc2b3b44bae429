package com.pelnenix.exception;

/**
 * The comment service failed or is not available; statusCode is the HTTP status, 0 if none.
 */
public class CommentServerException extends Exception {
    private final int statusCode;

    public CommentServerException() {
        this(0);
    }

    public CommentServerException(int statusCode) {
        super(statusCode == 0 ? "Comment server unavailable" : "Comment server error " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
