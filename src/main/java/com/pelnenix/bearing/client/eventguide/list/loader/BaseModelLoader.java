/*
 * An async loader base whose subclasses expose the model they work on, so a caller can tell
 * whether an existing loader already serves a given model.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that loads a list model in the background and hands the model itself out as result.
 *
 * @param <T> result type
 */
public abstract class BaseModelLoader<T> extends AsyncTaskLoader<T> {

    public BaseModelLoader(@NonNull Context context) {
        super(context);
    }

    /**
     * @return the model this loader currently works on
     */
    @Nullable
    protected abstract Object getLoaderModel();

    /**
     * @return true when this loader works on the given model (compared with equals)
     */
    public boolean isUsingModel(@Nullable Object model) {
        Object own = getLoaderModel();
        // A null on either side gives false, even when both are null.
        return own != null && model != null && own.equals(model);
    }
}
