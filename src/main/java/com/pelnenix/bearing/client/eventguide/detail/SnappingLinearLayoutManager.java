/*
 * Makes RecyclerView smooth scrolls land the target row flush with the top edge. Each
 * smoothScrollToPosition request builds a fresh TopSnappedSmoothScroller, points it at the
 * position and hands it to startSmoothScroll. The scroller asks the enclosing manager for the
 * scroll direction and always prefers snapping to the start.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager whose smooth scrolls end with the target row at the top of the
 * list (used to jump to a section header), not just somewhere on screen.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context) {
        // The orientation is fixed to vertical and not reversed, because only
        // getVerticalSnapPreference is overridden; a horizontal list would not snap to start.
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the enclosing manager, which knows the layout direction, so the
            // scroller can head toward a position that is not laid out yet.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }
}
