/*
 * Makes a schedule row that changes in place keep its existing view holder, so the row is rebound
 * instead of being swapped for a new view.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Item animator of the schedule list: a row changed in place (the toggle switching state) keeps
 * its view holder instead of cross-fading, so the toggle's own animation shows.
 */
public class ScheduleItemAnimator extends DefaultItemAnimator {

    public ScheduleItemAnimator() {
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        // Returns true for any payloads, even none, so a full rebind also reuses the holder.
        return true;
    }
}
