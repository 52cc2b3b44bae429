/*
 * Base class for list data. Subclasses supply the count and items and load their rows in
 * loadWithMore. Calling didStartLoad and didFinishLoad moves the state from needsReload through
 * loading to loaded; error is reached only through setState. Only the state is parcelled, as its
 * ordinal. A subclass's parcel code must run after the base's so that reads and writes stay in the
 * same order.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Data of a list screen: its rows (getCount / getItem) and its load state. Subclasses load their
 * rows in loadWithMore and keep the state up to date; the state travels with the model when it is
 * parcelled (subclasses call the super parcel methods first).
 *
 * @param <T> the kind of data the model holds
 */
public abstract class Model<T> implements Cloneable {

    public enum ModelState {
        /** Nothing loaded yet, or the data is stale. */
        needsReload,
        loading,
        loaded,
        error
    }

    /**
     * A new model starts in needsReload so that it gets loaded.
     */
    private ModelState state = ModelState.needsReload;

    public abstract int getCount();

    public abstract Object getItem(int position);

    /** True when no row is there to show. */
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /** True when more rows can be loaded after the present ones. */
    public boolean hasMore() {
        // False by default: a model without paging never asks for more rows.
        return false;
    }

    /** Loads the rows; with loadMore the next ones after those already there. */
    public void loadWithMore(boolean loadMore) {
    }

    /** The data the model holds, or null before it was loaded. */
    @Nullable
    public T getData() {
        return null;
    }

    /** Subclasses call this when a load starts. */
    protected void didStartLoad() {
        setState(ModelState.loading);
    }

    /** Subclasses call this when a load has ended with data. */
    protected void didFinishLoad() {
        setState(ModelState.loaded);
    }

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    public boolean isLoading() {
        return state == ModelState.loading;
    }

    protected void readFromParcel(Parcel in) {
        int ordinal = in.readInt();
        // An ordinal out of range, for example 7, falls back to needsReload instead of throwing.
        state = ordinal >= 0 && ordinal < ModelState.values().length ? ModelState.values()[ordinal] : ModelState.needsReload;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written, so reordering ModelState changes what earlier parcels read back
        // as.
        dest.writeInt(state.ordinal());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy: subclass fields point at the same objects as the
        // original's.
        return super.clone();
    }

    /** The state part of toString(). */
    protected String stateToString() {
        // Example: "State=loaded, Count=3", giving toString "MyModel[State=loaded, Count=3]";
        // getCount must therefore work in any state.
        return String.format("State=%s, Count=%d", state, getCount());
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + stateToString() + "]";
    }
}
