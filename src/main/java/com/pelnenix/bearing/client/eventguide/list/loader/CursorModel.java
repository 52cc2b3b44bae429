/*
 * Abstract list model whose rows come from a cursor that a subclass supplies. getRecordCount
 * checks hasCursor before asking for getMergeCursor, and it counts zero when the cursor is missing
 * or closed. Section headers live in a list that getSectionHeaders recreates if a subclass set it
 * to null, while getSectionHeaderCount only reads it. Loaders call getContentUri to watch for
 * changes, cleanDuplicate to get a fresh copy to reload, and closeCursor to release rows they no
 * longer deliver.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * List model backed by a (merge) cursor, with optional section headers and a position tracker
 * mapping list positions to headers and cursor rows.
 *
 * @param <T> data type of the model
 */
public abstract class CursorModel<T> extends Model<T> {

    protected List<String> sectionHeaders = new ArrayList<>();
    protected PositionTracker tracker = new PositionTracker();

    public List<String> getSectionHeaders() {
        // A subclass may null the field; callers still receive a usable, empty list.
        if (sectionHeaders == null) {
            sectionHeaders = new ArrayList<>();
        }
        return sectionHeaders;
    }

    public int getSectionHeaderCount() {
        return sectionHeaders == null ? 0 : sectionHeaders.size();
    }

    /**
     * @return the number of data rows loaded so far (headers not counted)
     */
    public int getRecordCount() {
        Cursor cursor = hasCursor() ? getMergeCursor() : null;
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        return cursor.getCount();
    }

    /**
     * @return the URI whose changes make this model reload
     */
    public abstract Uri getContentUri();

    public abstract boolean hasCursor();

    @Nullable
    public abstract Cursor getMergeCursor();

    public abstract void closeCursor();

    public abstract boolean isClosed();

    /**
     * @return a copy of this model without loaded data, ready to load again
     */
    public abstract Object cleanDuplicate() throws CloneNotSupportedException;
}
