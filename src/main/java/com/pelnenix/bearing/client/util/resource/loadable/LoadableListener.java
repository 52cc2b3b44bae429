/*
 * Callbacks for the three stages of loading a SizedLoadable; each one receives the loadable
 * concerned.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told when a sized loadable starts, finishes or fails loading.
 */
public interface LoadableListener {
    void didStartLoading(SizedLoadable loadable);

    void didFinishLoading(SizedLoadable loadable);

    void didFailLoading(SizedLoadable loadable);
}
