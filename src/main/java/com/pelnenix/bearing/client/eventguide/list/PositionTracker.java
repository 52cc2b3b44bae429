/*
 * Each position stores a pair of type and value, appended in list order, and the data count is
 * kept alongside. e.g. header 0, data 0, data 1, header 1, data 2 gives size 5 and a data count of
 * 3; position 3 is a header and get(3) returns header index 1.
 */
package com.pelnenix.bearing.client.eventguide.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps list positions of a sectioned list to either a section header index or a data (cursor)
 * position, in the order they were added.
 */
public class PositionTracker {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DATA = 1;

    private final List<int[]> entries = new ArrayList<>();
    private int dataCount;

    /** Number of list positions, headers and data rows together. */
    public int size() {
        return entries.size();
    }

    /**
     * @return the header index for a header position, or the cursor position for a data position
     */
    public int get(int position) {
        // An index outside 0 to size - 1 throws, while isData and isHeader return false for it.
        return entries.get(position)[1];
    }

    public boolean isData(int position) {
        return position >= 0 && position < entries.size() && entries.get(position)[0] == TYPE_DATA;
    }

    public boolean isHeader(int position) {
        return position >= 0 && position < entries.size() && entries.get(position)[0] == TYPE_HEADER;
    }

    public void clear() {
        entries.clear();
        dataCount = 0;
    }

    /** Number of data positions tracked. */
    public int getDataCount() {
        return dataCount;
    }

    public void addHeader(int headerIndex) {
        entries.add(new int[]{TYPE_HEADER, headerIndex});
    }

    public void addData(int cursorPosition) {
        entries.add(new int[]{TYPE_DATA, cursorPosition});
        dataCount++;
    }
}
