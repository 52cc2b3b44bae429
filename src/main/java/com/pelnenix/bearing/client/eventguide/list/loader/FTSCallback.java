/*
 * Two callbacks for a loader's outcome: a delivered result, or the loader's reset.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Receives what a {@link BaseLoaderHandler}'s loader produced (a cursor or a model).
 */
public interface FTSCallback {
    void onLoaderResult(Object result);

    void onLoaderReset();
}
