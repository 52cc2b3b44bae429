package com.pelnenix.bearing.client.util.resource.drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A background task that loads a loadable's bitmap for a view; an {@link AsyncDrawable} placeholder
 * points at it so a newer load for the same view can cancel it.
 *
 * @param <T> the result type of the task
 */
public interface ILoadableWorkerTask<T> {

    /**
     * @return the loadable this task loads
     */
    ILoadable getLoadable();

    /**
     * Stops the task; its result is then not set on the view.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
