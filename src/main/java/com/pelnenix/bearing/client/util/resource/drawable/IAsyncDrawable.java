/*
 * Lets callers ask a drawable for its worker task or pending load state.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

public interface IAsyncDrawable {
    public ILoadableWorkerTask<?> getWorkerTask();

    public PendingLoadableState getPendingLoadableState();
}
