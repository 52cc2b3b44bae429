/*
 * Splits one RecyclerView into sections, each a RecyclerViewDataBinder owning one view type.
 * RecyclerView asks for view types and positions, and subclasses map each adapter position to a
 * section and to an index inside that section. Creating and binding rows is then delegated to that
 * section. Sections notify changes through the notifyBinder methods, which translate section
 * positions back into adapter positions.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter made of sections (RecyclerViewDataBinder), each with its own view type.
 * Subclasses map adapter positions to a section and a position inside it.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type belongs to exactly one section, so that section makes its own holder.
        return getDataBinder(viewType).newViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The binder receives a position counted from the start of its section, not the adapter
        // position.
        int binderPosition = getBinderPosition(position);
        // The binder is chosen by the holder's view type, which was fixed when the holder was
        // created for this position; the unchecked cast relies on each binder only receiving
        // holders it created.
        RecyclerViewDataBinder<RecyclerView.ViewHolder> binder = getDataBinder(holder.getItemViewType());
        binder.bindViewHolder(holder, binderPosition);
    }

    @Override
    public abstract int getItemCount();

    @Override
    public abstract int getItemViewType(int position);

    /** The section that makes rows of the view type. */
    public abstract <T extends RecyclerViewDataBinder> T getDataBinder(int viewType);

    /** The adapter position of the section's row, or RecyclerView.NO_POSITION. */
    public abstract int getPosition(RecyclerViewDataBinder binder, int binderPosition);

    /** The position inside its section of the adapter position. */
    public abstract int getBinderPosition(int position);

    public abstract void notifyBinderItemChanged(RecyclerViewDataBinder binder, int binderPosition);

    public abstract void notifyBinderDataSetChanged(RecyclerViewDataBinder binder);
}
