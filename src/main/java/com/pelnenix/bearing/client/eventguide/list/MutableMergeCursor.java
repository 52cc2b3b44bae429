/*
 * Presents several cursors as one, with rows numbered across them in the order the cursors were
 * added, and lets more cursors be appended later, e.g. as further pages load. A move finds the
 * cursor that holds the position and moves it to the matching offset; the value getters then read
 * from that cursor. Observers registered on the merge cursor are remembered and registered on
 * every cursor added later. Close, deactivate and requery are passed on to all cursors.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A merge cursor that more cursors (pages) can be appended to after creation. Rows of the cursors
 * follow each other in the order they were added.
 */
public class MutableMergeCursor extends AbstractCursor {

    /**
     * The order of this list defines the global row order; closed cursors stay in it but are
     * skipped when counting and moving.
     */
    private final List<Cursor> cursors = new ArrayList<>();
    /**
     * The cursor the last move landed in, or the first added cursor before any move.
     */
    private Cursor current;
    /**
     * Kept so that cursors appended later get the same observers.
     */
    private final List<ContentObserver> contentObservers = new ArrayList<>();
    private final List<DataSetObserver> dataSetObservers = new ArrayList<>();

    /**
     * Registered on every added cursor, so a change in any page resets the shared position.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Reset our position so the optimizations in move-to don't
            // fail to call onMove for the new data.
            mPos = -1;
        }

        @Override
        public void onInvalidated() {
            mPos = -1;
        }
    };

    public MutableMergeCursor(@Nullable Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor cursor : cursors) {
                add(cursor);
            }
        }
    }

    /**
     * Appends a cursor.
     *
     * @return true when the cursor was added, false for a null or closed cursor
     */
    public boolean add(@Nullable Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return false;
        }
        cursors.add(cursor);
        cursor.registerDataSetObserver(observer);
        // Observers already on the merge cursor are added to the new page too, so they hear its
        // changes.
        for (ContentObserver contentObserver : contentObservers) {
            cursor.registerContentObserver(contentObserver);
        }
        for (DataSetObserver dataSetObserver : dataSetObservers) {
            cursor.registerDataSetObserver(dataSetObserver);
        }
        if (current == null) {
            current = cursor;
        }
        // Forces the next move to go through onMove, since the count and the cursor behind a
        // position may have changed.
        mPos = -1;
        return true;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) {
                count += cursor.getCount();
            }
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // e.g. with pages of 3 and 2 rows, position 4 skips the first page (4 is not below 3),
        // lands in the second (4 is below 5) and moves it to 4 - 3 = 1. A position past all rows
        // leaves current null and the move fails.
        current = null;
        int cursorStartPos = 0;
        for (Cursor cursor : cursors) {
            if (cursor.isClosed()) {
                continue;
            }
            int count = cursor.getCount();
            if (newPosition < cursorStartPos + count) {
                current = cursor;
                break;
            }
            cursorStartPos += count;
        }
        if (current != null) {
            return current.moveToPosition(newPosition - cursorStartPos);
        }
        return false;
    }

    private Cursor columnSource() {
        if (current != null) {
            return current;
        }
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) {
                return cursor;
            }
        }
        return null;
    }

    /**
     * Getters read from the cursor chosen by the last move, already at the row's offset within it.
     */
    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public String[] getColumnNames() {
        // Column names come from the current cursor, else the first open one; with no open cursor
        // there are no columns.
        Cursor source = columnSource();
        return source != null ? source.getColumnNames() : new String[0];
    }

    @Override
    public void deactivate() {
        for (Cursor cursor : cursors) {
            cursor.deactivate();
        }
        super.deactivate();
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.registerContentObserver(observer);
        }
        contentObservers.add(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.unregisterContentObserver(observer);
        }
        contentObservers.remove(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.registerDataSetObserver(observer);
        }
        dataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.unregisterDataSetObserver(observer);
        }
        dataSetObservers.remove(observer);
    }

    @Override
    public boolean requery() {
        for (Cursor cursor : cursors) {
            // Stops at the first cursor whose requery fails and reports false.
            if (!cursor.isClosed() && !cursor.requery()) {
                return false;
            }
        }
        return true;
    }
}
