/*
 * Maps list positions to cursor rows by scanning the cursor once for each cursor change.
 * buildSections records where every header lands. Each position-based method then asks isSection
 * and, for rows, uses getCursorPosition to shift the index back past the headers above it. The
 * sections map is the shared state, rebuilt in the constructor and in swapCursor before the base
 * adapter sees the new cursor. Subclasses supply row views through CursorAdapter's view methods
 * and may override formatGroup.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link CursorAdapter} that puts a header row before every run of rows sharing the value of
 * the group column (the cursor should be sorted by it). Headers are inflated from the header
 * layout; their text is the group value as given by {@link #formatGroup(String)}. For a header
 * position {@link #getItem(int)} returns the group text, for a row the cursor moved to that row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected final LayoutInflater layoutInflater;
    @LayoutRes
    private final int headerLayout;
    private final int groupColumn;

    /** list position of each header -> its group text */
    private final Map<Integer, String> sections = new LinkedHashMap<>();

    public SectionCursorAdapter(@Nullable Context context, @Nullable Cursor c, @LayoutRes int headerLayout, int groupColumn) {
        super(context, c, 0);
        this.layoutInflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        buildSections(c);
    }

    /**
     * The text shown in a header for a group value; the value itself by default.
     */
    @Nullable
    protected String formatGroup(String group) {
        return group;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        // Sections are rebuilt before the base swap, so the change notification it sends already
        // sees counts that match the new cursor.
        return super.swapCursor(newCursor);
    }

    private void buildSections(@Nullable Cursor cursor) {
        sections.clear();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // The cursor position is saved here and restored at the end, so the scan does not disturb
        // a caller that had moved the cursor.
        int position = cursor.getPosition();
        String lastGroup = null;
        int headers = 0;
        if (cursor.moveToFirst()) {
            do {
                // A null group is read as the empty string, so null and empty values share one
                // group.
                String group = cursor.isNull(groupColumn) ? "" : cursor.getString(groupColumn);
                if (lastGroup == null || !lastGroup.equals(group)) {
                    // A header's list position is the row's cursor position plus the headers
                    // already placed. For groups A, A, B: A's header sits at 0 with its rows at 1
                    // and 2, and B's header at 2 + 1 = 3 with its row at 4. Only adjacent rows are
                    // compared, so an unsorted A, B, A gives three headers.
                    sections.put(cursor.getPosition() + headers, group);
                    headers++;
                    lastGroup = group;
                }
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(position);
    }

    public boolean isSection(int position) {
        return sections.containsKey(position);
    }

    /**
     * The cursor row shown at a list position (headers before it are skipped).
     */
    public int getCursorPosition(int listPosition) {
        int headersBefore = 0;
        for (Integer headerPosition : sections.keySet()) {
            // Counts the headers at or before the position. With headers at 0 and 3, list position
            // 4 gives 4 - 2 = cursor row 2. For a header position the result is not that header's
            // row, which is why callers check isSection first.
            if (headerPosition <= listPosition) {
                headersBefore++;
            }
        }
        return listPosition - headersBefore;
    }

    public List<String> getSections() {
        return new ArrayList<>(sections.values());
    }

    @Override
    public int getCount() {
        // Headers are counted only while a cursor is set; with no cursor both parts are zero.
        return super.getCount() + (getCursor() != null ? sections.size() : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled so they cannot be tapped or selected. areAllItemsEnabled returning
        // false makes the list ask about each position.
        return !isSection(position);
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return formatGroup(sections.get(position));
        }
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            // Header ids are negative (position 0 gives -1, position 3 gives -4), so they stay
            // distinct from each other and from any non-negative row id.
            return -position - 1;
        }
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            View header = convertView;
            if (header == null) {
                header = layoutInflater.inflate(headerLayout, parent, false);
            }
            // The header layout may itself be a TextView or may contain one with the android text1
            // id; if neither, the header shows no text.
            TextView text = header instanceof TextView ? (TextView) header : header.findViewById(android.R.id.text1);
            if (text != null) {
                text.setText(formatGroup(sections.get(position)));
            }
            return header;
        }
        // Rows are drawn by the base adapter at the shifted cursor position. The two view types
        // keep recycled header views from being passed in as row views.
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
