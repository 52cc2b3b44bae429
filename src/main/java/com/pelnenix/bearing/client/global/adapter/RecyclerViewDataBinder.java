/*
 * Base for one section of a RecyclerViewDataBindAdapter, which creates and binds rows of one view
 * type. Change notifications go through the owning adapter, which translates section positions
 * into list positions.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a RecyclerViewDataBindAdapter: it makes and fills the rows of its own view type.
 * Positions handed to it count from the start of the section.
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {

    /**
     * The adapter this section belongs to; all of its change notifications are sent to it.
     */
    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(T holder, int position);

    /** Number of rows of the section (0 hides it). */
    public abstract int getItemCount();

    public RecyclerViewDataBindAdapter getDataBindAdapter() {
        return dataBindAdapter;
    }

    /** The section's rows changed. */
    public final void notifyBinderDataSetChanged() {
        dataBindAdapter.notifyBinderDataSetChanged(this);
    }

    /** One row of the section changed. */
    public final void notifyBinderItemChanged(int position) {
        // The position is section-relative; the adapter adds the row counts of the sections before
        // this one.
        dataBindAdapter.notifyBinderItemChanged(this, position);
    }
}
