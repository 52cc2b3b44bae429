package com.pelnenix.view.util;

import android.view.View;

/**
 * A list item holder that can be swiped to reveal actions (see {@link ItemTouchCallback}).
 */
public interface ISwipable {
    /**
     * @return true when this item may be swiped now
     */
    boolean isSwipable();

    /**
     * @return the view that moves with the swipe (drawn over the action views)
     */
    View getContentView();
}
