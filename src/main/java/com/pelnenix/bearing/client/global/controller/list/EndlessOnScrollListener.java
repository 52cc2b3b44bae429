/*
 * Keeps a small state machine updated on every scroll. loading starts true, treating the first
 * page as in flight, and clears once the item count grows past the count recorded after the last
 * load. While not loading, reaching within VISIBLE_THRESHOLD rows of the end sets loading and
 * calls onLoadMore once. The end-of-list callbacks fire only on a change, tracked through atEnd.
 */
package com.pelnenix.bearing.client.global.controller.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener for paged lists. When the user scrolls to within a few rows of the end and no
 * page is being loaded, onLoadMore() asks for the next page; a load counts as finished once the
 * list has grown. onReachEnd() and onLeaveEnd() tell when the last row comes into view and when it
 * leaves it again.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    /**
     * The item count seen when the last load was judged finished.
     */
    private int previousTotal = 0;
    /**
     * A load that adds no rows leaves this set, so no further page is asked for until
     * resetLoadingState.
     */
    private boolean loading = true;
    private boolean atEnd = false;

    public EndlessOnScrollListener(@NonNull LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Asks for the next page. */
    public abstract void onLoadMore();

    /** The last row has come into view. */
    public void onReachEnd() {
    }

    /** The last row has left the view again. */
    public void onLeaveEnd() {
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Any growth at all counts as the page having arrived.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: 20 rows, 8 on screen and first visible row 8 give 20 - 8 = 12, which is at most
        // 8 + 5 = 13, so the next page is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            loading = true;
            onLoadMore();
        }

        checkHasReachedEnd();
    }

    /** Calls onReachEnd / onLeaveEnd when the last row's visibility has changed. */
    public void checkHasReachedEnd() {
        int itemCount = layoutManager.getItemCount();
        // An empty list never counts as being at the end.
        boolean lastRowVisible = itemCount > 0 && layoutManager.findLastVisibleItemPosition() == itemCount - 1;
        if (lastRowVisible && !atEnd) {
            atEnd = true;
            onReachEnd();
        } else if (!lastRowVisible && atEnd) {
            atEnd = false;
            onLeaveEnd();
        }
    }

    /** Forgets that the end was reached, so the next check reports it again. */
    public void resetAtEnd() {
        atEnd = false;
    }

    /** Starts over for a list that is being reloaded from its first page. */
    public void resetLoadingState() {
        previousTotal = 0;
        loading = true;
    }
}
