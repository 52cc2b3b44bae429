/*
 * Gesture callback for ItemTouchHelperExtension that allows drag and swipe only for view holders
 * that implement ISwipable and report isSwipable. It never reorders items or handles a finished
 * swipe. It draws the holder's content view following the finger, and a swipe counts once it
 * covers 20% of the item.
 */
package com.pelnenix.view.util;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

public class ItemTouchCallback extends ItemTouchHelperExtension.SimpleCallback {

    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 turns off swiping for holders that are not ISwipable or that currently
        // refuse it. getDragDirs applies the same test.
        if (!(viewHolder instanceof ISwipable) || !((ISwipable) viewHolder).isSwipable()) {
            return 0;
        }

        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ISwipable) || !((ISwipable) viewHolder).isSwipable()) {
            return 0;
        }

        return super.getDragDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        //Not use this method now.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //no op.
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only the content view given by the holder is moved, so the rest of the item view stays
        // where it is.
        ItemTouchHelperExtension.Callback.getDefaultUIUtil().onDraw(c, recyclerView, ((ISwipable) viewHolder).getContentView(), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // This is the fraction of the item's size a swipe must travel to count as complete.
        return 0.2f;
    }
}
