/*
 * Background loader for a CursorModel. The first load fills the model passed in, and later loads
 * fill a clean duplicate. deliverResult then swaps the models and closes the old cursor only after
 * the new one has been handed on. onStartLoading registers one content observer on the model's
 * URI, then either redelivers the cached model or forces a load if content changed. onReset
 * unregisters the observer and closes the current cursor. Results that arrive after a reset, and
 * cancelled results that are not the current model, are closed.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;

/**
 * Loads a {@link CursorModel} in the background and reloads it when its content URI changes.
 */
public class ModelLoader extends BaseModelLoader<CursorModel<?>> {

    private static final String TAG = ModelLoader.class.getSimpleName();

    private CursorModel<?> model;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private boolean observerRegistered;
    /**
     * Set by the first delivery; from then on loads work on a duplicate and a restart can
     * redeliver the cached model.
     */
    private boolean loadedOnce;

    public ModelLoader(@NonNull Context context, @NonNull CursorModel<?> model) {
        super(context);
        this.model = model;
    }

    @Nullable
    @Override
    protected Object getLoaderModel() {
        return model;
    }

    @Nullable
    @Override
    public CursorModel<?> loadInBackground() {
        CursorModel<?> toLoad = model;
        if (toLoad == null) {
            return null;
        }
        // A model that was loaded before is duplicated clean, so the adapter keeps its old cursor
        // until the new one is delivered.
        if (loadedOnce) {
            // If cleanDuplicate throws, the current model itself is reloaded in place.
            try {
                toLoad = (CursorModel<?>) toLoad.cleanDuplicate();
            } catch (CloneNotSupportedException e) {
                CCLogger.error(TAG, "loadInBackground", "could not duplicate model", e);
            }
        }
        toLoad.loadWithMore(false);
        return toLoad;
    }

    @Override
    public void deliverResult(@Nullable CursorModel<?> data) {
        if (isReset()) {
            if (data != null) {
                data.closeCursor();
            }
            return;
        }
        CursorModel<?> old = model;
        model = data;
        loadedOnce = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed after the new model is delivered, so the adapter does not lose
        // its rows before the replacement arrives; nothing is closed when the same model comes
        // back.
        if (old != null && old != data && !old.isClosed()) {
            old.closeCursor();
        }
    }

    @Override
    protected void onStartLoading() {
        registerObserver();
        // takeContentChanged also clears the flag, so a change seen while stopped causes one
        // reload on the next start.
        if (loadedOnce && model != null && !takeContentChanged()) {
            deliverResult(model);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(@Nullable CursorModel<?> data) {
        super.onCanceled(data);
        if (data != null && data != model && !data.isClosed()) {
            data.closeCursor();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (observerRegistered) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observerRegistered = false;
        }
        // Only a model that has been delivered at least once is closed here.
        if (model != null && loadedOnce) {
            model.closeCursor();
        }
    }

    private void registerObserver() {
        if (!observerRegistered && model != null) {
            Uri uri = model.getContentUri();
            if (uri != null) {
                getContext().getContentResolver().registerContentObserver(uri, true, observer);
                observerRegistered = true;
            }
        }
    }
}
