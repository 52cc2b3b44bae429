package com.pelnenix.exception;

import java.io.IOException;

/**
 * A file download stopped before completing (network loss, bad status, short body). Downloads
 * that end this way can be resumed later.
 */
public class DownloadException extends IOException {
    private final int statusCode;

    public DownloadException(String message) {
        this(message, 0, null);
    }

    public DownloadException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    public DownloadException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /** The HTTP status that ended the download, or 0 when there was none. */
    public int getStatusCode() {
        return statusCode;
    }
}
