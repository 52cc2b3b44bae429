/*
 * requestPositionToScreen only records the target and asks for a layout. layoutChildren then lays
 * out the current data and moves the target into view once, about a third of the list height from
 * the top. It does this either by a direct jump or by a smooth scroll that may first jump closer
 * to the target.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that can be asked to bring a row on screen. The request is carried out at the next
 * layout, so it also works right after the adapter changed.
 */
public class AutoScrollListView extends ListView {
    /** Rows above the target that a smooth scroll jumps over at once before it starts. */
    private static final int PRE_SCROLL_ROWS = 5;

    /**
     * -1 means no request is pending; a new request replaces an earlier one that has not been
     * carried out yet.
     */
    private int requestedScrollPosition = -1;
    private boolean smoothScrollRequested;

    public AutoScrollListView(Context context) {
        super(context);
    }

    public AutoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Brings the row at the position on screen, scrolling smoothly when asked. */
    public void requestPositionToScreen(int position, boolean smoothScroll) {
        requestedScrollPosition = position;
        smoothScrollRequested = smoothScroll;
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        // Laying out first makes the visible range and the count match the current adapter data.
        super.layoutChildren();
        if (requestedScrollPosition == -1) {
            return;
        }

        final int position = requestedScrollPosition;
        // Cleared before scrolling, because the scroll calls below lay out again and would
        // otherwise repeat the request.
        requestedScrollPosition = -1;

        // The first visible row is often cut off at the top, so it does not count as on screen; a
        // target equal to it is still scrolled to.
        int firstPosition = getFirstVisiblePosition() + 1;
        int lastPosition = getLastVisiblePosition();
        if (position >= firstPosition && position <= lastPosition) {
            return; // Already on screen
        }

        // The target ends about a third of the list height from the top, for example 330 px down
        // in a 1000 px list.
        final int offset = (int) (getHeight() * 0.33f);
        if (!smoothScrollRequested) {
            setSelectionFromTop(position, offset);
            // Lays out again at once so the jump shows in this same pass.
            super.layoutChildren();
        } else {
            // Jump close to the target first so the smooth scroll stays short.
            int twoScreens = (lastPosition - firstPosition) * 2;
            int preliminaryPosition;
            // For a target above the visible rows, the jump lands twoScreens rows below the
            // target, clamped to the last row, and is made only when that spot is still above the
            // visible range.
            if (position < firstPosition) {
                preliminaryPosition = position + twoScreens;
                if (preliminaryPosition >= getCount()) {
                    preliminaryPosition = getCount() - 1;
                }
                if (preliminaryPosition < firstPosition) {
                    setSelection(preliminaryPosition);
                    super.layoutChildren();
                }
            } else {
                // Downward example: visible rows 10 to 20 give firstPosition 11 and twoScreens 18.
                // A target of 100 gives 82, which is beyond 20 + PRE_SCROLL_ROWS, so the list
                // jumps to 82 first; a target of 30 gives 12, so there is no jump.
                preliminaryPosition = position - twoScreens;
                if (preliminaryPosition < 0) {
                    preliminaryPosition = 0;
                }
                if (preliminaryPosition > lastPosition + PRE_SCROLL_ROWS) {
                    setSelection(preliminaryPosition);
                    super.layoutChildren();
                }
            }
            // Runs in both directions, starting from wherever the list now stands.
            smoothScrollToPositionFromTop(position, offset);
        }
    }
}
