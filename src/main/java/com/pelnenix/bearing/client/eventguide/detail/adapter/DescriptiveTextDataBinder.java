/*
 * Puts one expandable text row into a binder-driven list. The binder holds a single ExpandableText
 * and always reports one row. Every bind hands that same object to the view, so the collapsed or
 * expanded state lives in the model rather than the view and survives the row being recycled and
 * rebound.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.view.ExpandableTextView;

/**
 * A long description (session description, bio) shown in an {@link ExpandableTextView}: long
 * texts start collapsed and expand on "show more"; the state stays in the {@link ExpandableText}.
 */
public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder> {

    /**
     * Shared with the view on every bind and never replaced; the constructor requires it to be
     * non-null.
     */
    private final ExpandableText data;

    public DescriptiveTextDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, @NonNull ExpandableText data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_descriptive_text, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The model is passed rather than a plain string, so the view can read the expansion state
        // from it and write that state back to it.
        holder.expandableTextView.setExpandableData(data);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ExpandableTextView expandableTextView;

        ViewHolder(View itemView) {
            super(itemView);
            expandableTextView = itemView.findViewById(R.id.view_detail_expandable_text);
        }
    }
}
