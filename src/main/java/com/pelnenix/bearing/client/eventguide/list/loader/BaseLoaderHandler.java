/*
 * Base for loader callbacks that build a loader by id and pass finished results and resets on to a
 * callback. Subclasses provide the loader id and the loader itself, and may take over a surviving
 * loader through restoreLoader. The parcel form writes and reads nothing here, so a subclass must
 * write and read its own state in the same order.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Loader callbacks that create a list loader and forward its results to an {@link FTSCallback}.
 * Handlers are Parcelable so a fragment can keep them across recreation; the context and the
 * callback are not parcelled and must be set again with {@link #setContext} and {@link #setCallback}.
 */
public abstract class BaseLoaderHandler implements LoaderManager.LoaderCallbacks<Object>, Parcelable {

    private Context context;
    /**
     * Receives results and resets; while it is null, both are dropped.
     */
    private FTSCallback callback;

    public BaseLoaderHandler(@Nullable Context context, @Nullable FTSCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Nothing of the base class is parcelled.
     */
    protected BaseLoaderHandler(Parcel in) {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    @Nullable
    public FTSCallback getCallback() {
        return callback;
    }

    public void setCallback(@Nullable FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the id of the loader this handler manages
     */
    public abstract int getLoaderID();

    /**
     * Takes over an existing loader.
     *
     * @return true when the loader works on this handler's data and can be kept
     */
    public boolean restoreLoader(@Nullable BaseModelLoader loader) {
        // By default no loader is claimed.
        return false;
    }

    @NonNull
    @Override
    public abstract Loader<Object> onCreateLoader(int id, @Nullable Bundle args);

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // The result object is handed on as it is; its type depends on the subclass's loader.
        if (callback != null) {
            callback.onLoaderResult(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
        if (callback != null) {
            callback.onLoaderReset();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
