package com.pelnenix.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that separates its data into lists by section, where a section is defined by a string.
 */
public abstract class ListSectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends SectionedRecyclerViewAdapter<VH> {

    /**
     * Retrieve a categorical section based on the section's index
     *
     * @param position The position of the section in the sections list
     * @return The section or null if that index is off the edge of the list
     */
    public Section getSectionByIndex(int position) {
        // An out-of-range index returns null rather than throwing.
        try {
            return getSections().get(position);
        } catch (IndexOutOfBoundsException ioob) {
            return null;
        }
    }

    /**
     * Retrieve a categorical section based on the section's title.
     *
     * @param title The title of the section in the sections list
     * @return The section or null if that title doesn't exist in the list
     */
    public Section getSectionByTitle(String title) {
        for (Section section : getSections()) {
            // Compares the given title first, so a null title throws while sections with a null
            // title are just skipped.
            if (title.equals(section.getTitle())) {
                return section;
            }
        }
        return null;
    }
}
