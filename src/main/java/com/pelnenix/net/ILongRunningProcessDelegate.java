package com.pelnenix.net;

/**
 * Receives progress and the outcome of a long task (a download, an unzip).
 */
public interface ILongRunningProcessDelegate {
    void processDidUpdateToPercentComplete(int percent);

    void processDidError(String message, Exception e);

    /**
     * @param result what the task produced (the downloader itself, a path, a model object)
     */
    void processDidComplete(Object result);
}
