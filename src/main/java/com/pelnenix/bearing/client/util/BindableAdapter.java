/*
 * Two calls an adapter exposes so bound layouts can hand it a new row list and the changed
 * positions.
 */
package com.pelnenix.bearing.client.util;

import java.util.List;
import java.util.Set;

/**
 * A RecyclerView adapter that takes its rows from a data-binding expression ("data") and can be
 * told which rows changed ("changedPositions"); see BindingAdapters.
 */
public interface BindableAdapter {
    void setData(List<?> data);

    void notifyItemsChanged(Set<Integer> positions);
}
