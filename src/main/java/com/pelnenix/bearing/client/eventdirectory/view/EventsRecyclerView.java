/*
 * Once attached, a list without an empty view looks under its grandparent for a view with id
 * android.R.id.empty and hands it to EmptyRecyclerView.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.view.EmptyRecyclerView;

/**
 * The event directory's list. It sits inside the pull-to-refresh layout, so its empty view
 * (id {@code android.R.id.empty}) is looked for among the siblings of that layout as well.
 */
public class EventsRecyclerView extends EmptyRecyclerView {

    public EventsRecyclerView(@NonNull Context context) {
        super(context);
    }

    public EventsRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EventsRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when an empty view was already set, or when the list has no parent view with a
        // ViewGroup above it.
        if (getEmptyView() == null && getParent() instanceof View
                && ((View) getParent()).getParent() instanceof ViewGroup) {
            View emptyView = ((ViewGroup) ((View) getParent()).getParent()).findViewById(android.R.id.empty);
            // findViewById can also match the grandparent itself or this list, so the check keeps
            // the list from being made its own empty view.
            if (emptyView != null && emptyView != this) {
                setEmptyView(emptyView);
            }
        }
    }
}
