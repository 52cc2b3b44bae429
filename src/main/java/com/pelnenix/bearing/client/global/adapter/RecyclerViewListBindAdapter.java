/*
 * Lays out sections one after another in binderList order, and each section's index is its view
 * type. Every position lookup walks the list and sums row counts, so the results follow the
 * sections' current getItemCount values.
 */
package com.pelnenix.bearing.client.global.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerViewDataBindAdapter whose sections follow each other in list order; a section's view
 * type is its index in the list.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    /**
     * Order matters: a section's index is both its view type and its place in the list, so
     * sections are only appended.
     */
    private final List<RecyclerViewDataBinder> binderList = new ArrayList<>();

    @Override
    public int getItemCount() {
        int itemCount = 0;
        for (RecyclerViewDataBinder binder : binderList) {
            // The total is recomputed on each call from every section's current count.
            itemCount += binder.getItemCount();
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int itemCount = 0;
        for (int viewType = 0; viewType < binderList.size(); viewType++) {
            itemCount += binderList.get(viewType).getItemCount();
            // With section counts 2, 0 and 3, position 2 fails the checks after sections 0 and 1
            // (running total 2) and falls in section 2 (running total 5). A section with no rows
            // is never matched.
            if (position < itemCount) {
                return viewType;
            }
        }
        // Positions at or beyond the total row count match no section.
        throw new IllegalArgumentException("arg position is invalid: " + position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends RecyclerViewDataBinder> T getDataBinder(int viewType) {
        return (T) binderList.get(viewType);
    }

    @Override
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition) {
        // Uses equals to find the section; an unknown binder yields NO_POSITION.
        int viewType = binderList.indexOf(binder);
        if (viewType < 0) {
            return RecyclerView.NO_POSITION;
        }
        int position = binderPosition;
        for (int i = 0; i < viewType; i++) {
            // Adds the rows of all earlier sections: with counts 2, 0 and 3, row 1 of section 2 is
            // adapter position 1 + 2 + 0 = 3.
            position += binderList.get(i).getItemCount();
        }
        return position;
    }

    @Override
    public int getBinderPosition(int position) {
        int binderItemCount;
        for (int i = 0; i < binderList.size(); i++) {
            binderItemCount = binderList.get(i).getItemCount();
            // Stops at the first section the remaining position falls inside; e.g. position 3 with
            // counts 2, 0, 3 becomes 1 after subtracting 2 and 0.
            if (position - binderItemCount < 0) {
                break;
            }
            position -= binderItemCount;
        }
        return position;
    }

    @Override
    public void notifyBinderItemChanged(RecyclerViewDataBinder binder, int binderPosition) {
        int position = getPosition(binder, binderPosition);
        // Notifications from a section that is not in the list are ignored.
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void notifyBinderDataSetChanged(RecyclerViewDataBinder binder) {
        // The whole list is refreshed, not just the section, because a change in one section's
        // count moves the positions of every later section.
        notifyDataSetChanged();
    }

    public List<RecyclerViewDataBinder> getBinderList() {
        return binderList;
    }

    public void addAllBinder(List<? extends RecyclerViewDataBinder> dataSet) {
        // New sections get the next view types, and the whole list is refreshed because total
        // counts and types change.
        binderList.addAll(dataSet);
        notifyDataSetChanged();
    }
}
