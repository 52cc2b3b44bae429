/*
 * Lets one binder class show a single text in any layout. The layout and the text view id are
 * fixed at construction and used by newViewHolder, which inflates the layout and resolves the text
 * view once. setText only stores a string, which the next bind writes into that view.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * One row showing a text in the TextView with the given id of the given layout.
 */
public class SimpleTextDataBinder extends RecyclerViewDataBinder<SimpleTextDataBinder.ViewHolder> {

    @LayoutRes
    private final int layoutId;
    @IdRes
    private final int textViewId;
    private String text;

    public SimpleTextDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, @LayoutRes int layoutId, @IdRes int textViewId, String text) {
        super(adapter);
        this.layoutId = layoutId;
        this.textViewId = textViewId;
        this.text = text;
    }

    public void setText(String text) {
        // Triggers no refresh; the new text appears only after the row is rebound.
        this.text = text;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view, textViewId);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Null when neither the id nor the root resolved to a TextView; the bind then does
        // nothing.
        if (holder.text != null) {
            holder.text.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView, @IdRes int textViewId) {
            super(itemView);
            View view = itemView.findViewById(textViewId);
            // If the id is not found but the inflated root is itself a TextView, the root is used;
            // a root of any other type leaves text null.
            if (view == null && itemView instanceof TextView) {
                view = itemView;
            }
            text = (TextView) view;
        }
    }
}
