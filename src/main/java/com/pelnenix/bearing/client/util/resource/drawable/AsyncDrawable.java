/*
 * Wraps a placeholder bitmap as a drawable that also carries either a weakly held worker task or a
 * pending loadable state; each constructor fills one of the two and leaves the other null.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable implements IAsyncDrawable {
    private final WeakReference<ILoadableWorkerTask<?>> bitmapWorkerTaskReference;
    private final PendingLoadableState _pendingState;

    public AsyncDrawable(Resources res, Bitmap bitmap, ILoadableWorkerTask<?> bitmapWorkerTask) {
        super(res, bitmap);
        // Held weakly so the drawable does not keep the task reachable; getWorkerTask returns null
        // once the task is collected or when none was given.
        bitmapWorkerTaskReference = new WeakReference<ILoadableWorkerTask<?>>(bitmapWorkerTask);
        _pendingState = null;
    }

    public AsyncDrawable(Resources res, Bitmap bitmap, PendingLoadableState pendingState) {
        super(res, bitmap);
        bitmapWorkerTaskReference = new WeakReference<ILoadableWorkerTask<?>>(null);
        _pendingState = pendingState;
    }

    @Override
    public ILoadableWorkerTask<?> getWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }

    @Override
    public PendingLoadableState getPendingLoadableState() {
        return _pendingState;
    }
}
