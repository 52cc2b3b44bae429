/*
 * Lets a RecyclerView swap visibility with an empty view whenever its item count reaches zero. A
 * data observer is registered on the current adapter and calls checkIfEmpty on change, insert and
 * remove. setAdapter moves the observer from the old adapter to the new one. The empty view comes
 * from setEmptyView or, if none was set, from a lookup in the parent on attach.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view instead of itself when its adapter has no items. The empty
 * view is set with {@link #setEmptyView(View)}, or else found on attach as the sibling with id
 * {@code android.R.id.empty}.
 */
public class EmptyRecyclerView extends RecyclerView {

    @Nullable
    protected View emptyView;

    /**
     * Only events that can change the item count are handled; range changes and moves leave the
     * count as it was.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(@NonNull Context context) {
        super(context);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(@Nullable View emptyView) {
        this.emptyView = emptyView;
        if (emptyView != null) {
            setupOtherEmptyStateView(emptyView);
        }
        // Runs at once, so setting the empty view immediately applies the current state.
        checkIfEmpty();
    }

    @Nullable
    public View getEmptyView() {
        return emptyView;
    }

    /**
     * Hook for subclasses to find the parts of a new empty view.
     */
    protected void setupOtherEmptyStateView(View emptyView) {
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter<?> old = getAdapter();
        if (old != null) {
            // Without unregistering, the old adapter would keep toggling visibility after being
            // replaced.
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup searches the parent's whole subtree, so the check for this skips the list
        // itself if it carries the same id.
        if (emptyView == null && getParent() instanceof ViewGroup) {
            View sibling = ((ViewGroup) getParent()).findViewById(android.R.id.empty);
            if (sibling != null && sibling != this) {
                setEmptyView(sibling);
            }
        }
    }

    /**
     * Shows the empty view (and hides the list) when the adapter is missing or has no items.
     */
    protected void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        // A missing adapter counts as empty.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // The list and the empty view always take opposite visibilities.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
