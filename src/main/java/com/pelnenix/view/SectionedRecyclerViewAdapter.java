package com.pelnenix.view;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that extends {@link RecyclerView.Adapter} and is made specifically for SectionedRecyclerView.
 *
 * @param <VH> Inherits from {@link RecyclerView.Adapter}.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<Section> sections = new ArrayList<>();

    /**
     * Returns a reference to the List of {@link Section}s. Any modification to the returned list will reflect on the adapter.
     *
     * @return Reference to the Sections List.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Check whether the Sections list contains a Section with the given title.
     *
     * @param title The title of the Section to check in the list.
     * @return True if a Section with the given title is in the Sections list.
     */
    public boolean sectionsContains(final String title) {
        for (Section section : sections) {
            if (title.equals(section.getTitle())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int itemCount = getItemCount(section);
            if (itemCount > 0) {
                // Empty sections add nothing, not even a header, and
                // getSectionIndexAndRelativePosition skips them too, so the two agree when
                // getItemCount(section) matches each section's list size.
                count += itemCount + 1; // For adding header view
            }
        }

        // Offset rows come before all sections.
        return count + getOffSet();
    }

    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Check if the item at the given position in the RecyclerView corresponds to a header view.
     *
     * @param position The position of the item in the RecyclerView.
     * @return True if the item at the given RecyclerView position corresponds to a header view.
     */
    public final boolean isHeader(int position) {
        if (position < 0) {
            return false;
        }

        // A relative position of -1 marks a section's header row.
        return getSectionIndexAndRelativePosition(position)[1] == -1;
    }

    @Deprecated
    @Override
    public final void onBindViewHolder(VH holder, int position) {
        StaggeredGridLayoutManager.LayoutParams params;
        // Under a grid layout manager, the params are replaced with staggered-grid ones so that
        // setFullSpan can be applied; the header branch sets full span so headers take the whole row.
        if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            params = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        } else if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        } else {
            params = null;
        }

        int[] sectionIndexAndRelativePosition = getSectionIndexAndRelativePosition(position);
        // Positions below the offset map to section -1.
        if (sectionIndexAndRelativePosition[0] == -1 && getOffSet() > 0) { // In offset
            if (params != null) {
                params.setFullSpan(false);
            }
            onBindOffsetViewHolder(holder);

        } else if (sectionIndexAndRelativePosition[1] == -1) { // In header
            if (params != null) {
                params.setFullSpan(true);
            }
            onBindHeaderViewHolder(holder, sectionIndexAndRelativePosition[0]);

        } else {
            if (params != null) {
                params.setFullSpan(false);
            }
            onBindViewHolder(holder, sectionIndexAndRelativePosition[0], sectionIndexAndRelativePosition[1]);
        }

        if (params != null) {
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * Called by {@link #onBindViewHolder(RecyclerView.ViewHolder, int)} when the RecyclerView is binding an offset item.
     *
     * @param holder The view holder of the RecyclerView.
     */
    public void onBindOffsetViewHolder(VH holder) {
    }

    /**
     * @see SectionedRecyclerViewAdapter#onBindViewHolder(RecyclerView.ViewHolder, int, List)
     */
    public abstract void onBindHeaderViewHolder(VH holder, int section);

    /**
     * Return a value greater or equal to zero. Return zero if there is no offset. Return another number to determine an offset from
     * which the recyclerView will start calculating the SectionedRecyclerViewItems.
     *
     * @return Value greater than or equal to zero.
     */
    public int getOffSet() {
        return 0;
    }

    /**
     * Called by {@link #onBindViewHolder(RecyclerView.ViewHolder, int)} when the ViewHolder is not an offset or a header.
     *
     * @see SectionedRecyclerViewAdapter#onBindViewHolder(RecyclerView.ViewHolder, int, List)
     */
    public abstract void onBindViewHolder(VH holder, int section, int relativePosition);

    /**
     * Returns the total number of Sections in the RecyclerView.
     */
    public abstract int getSectionCount();

    /**
     * Returns the total number of items in the given section. Excludes section headers and offset.
     */
    public abstract int getItemCount(int section);

    /**
     * Returns an array of 2 elements where the first element is the Section index and the second element is the relative position of the item
     * in the Section. During the operation, the method traverses through the sections to check the items within them.
     *
     * @param position The position of the item in the RecyclerView.
     * @return Array of 2 elements indicating the Section index and the relative position of the item in the RecyclerView.
     */
    private int[] getSectionIndexAndRelativePosition(int position) {
        // Maps an adapter position to a section index and a position within that section. Each
        // non-empty section takes list size plus 1 rows, header first. For example, with no offset and sizes
        // 2 and 3, position 3 gives {1, -1} and position 5 gives {1, 1}.
        if (position - getOffSet() < 0) {
            return new int[]{-1, position};
        }

        // The lock is held on the list itself, so code editing the list from getSections can
        // synchronize on the same object.
        synchronized (sections) {
            int index = position - getOffSet();
            int section = 0;
            for (Section s : sections) {
                if (s.getList().isEmpty()) {
                    section++;
                    continue;
                }
                // index 0 is the header and 1 to size are items, so subtracting 1 yields -1 for
                // the header.
                if (index <= s.getList().size()) {
                    return new int[]{section, index - 1};
                }
                index -= s.getList().size() + 1;
                section++;
            }

            // Positions past the last section return the section count and the leftover index.
            return new int[]{section, index};
        }
    }

    /**
     * Section class that contains a title and a list. This class will determine the content of the SectionedRecyclerView's item.
     */
    public static class Section {
        String title;
        List<Object> list;

        public Section(String title, List list) {
            this.title = title;
            this.list = list;
        }

        public String getTitle() {
            return title;
        }

        public List<Object> getList() {
            return list;
        }
    }
}
