/*
 * Base adapter that holds a contacts Cursor and gives subclasses access to its rows by position.
 * Subclasses call moveTo for a row, then column, displayName or initials, which all read the row
 * the cursor currently points at. A null or closed cursor counts as zero rows.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the contact list adapters: holds the contacts cursor and reads its columns by name.
 */
public abstract class ContactCursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    /**
     * Replaces the cursor; the old one is returned unclosed (its loader owns it).
     */
    @Nullable
    public Cursor swapCursor(@Nullable Cursor newCursor) {
        // For the same cursor nothing changes and null is returned, so a caller closing the
        // returned cursor will not close the active one.
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Nullable
    public Cursor getCursor() {
        return cursor;
    }

    /** Number of contact rows. */
    public int getContactCount() {
        // Zero for a null or closed cursor, so subclasses can report a count before the first
        // load.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * False for a missing or closed cursor or an out-of-range position; subclasses then skip
     * binding.
     */
    protected boolean moveTo(int contactPosition) {
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(contactPosition);
    }

    @Nullable
    protected String column(String name) {
        // Needs a successful moveTo first; a missing column or an SQL NULL gives null.
        int index = cursor.getColumnIndex(name);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    /**
     * Display name of the current row: display_name, else first, last and suffix joined.
     */
    protected String displayName() {
        String displayName = column("display_name");
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        List<String> parts = new ArrayList<>();
        // Empty parts are skipped: first "Ana", no last name and suffix "Jr." give "Ana Jr."; all
        // parts empty give an empty string.
        for (String part : new String[]{column("first_name"), column("last_name"), column("suffix")}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * Upper-case initials of the current row's first and last name.
     */
    protected String initials() {
        StringBuilder builder = new StringBuilder();
        String first = column("first_name");
        String last = column("last_name");
        // Trimmed before the first character is taken, so "  bo" and "lee" give "BL"; blank names
        // add nothing.
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(first.trim())) {
            builder.append(first.trim().charAt(0));
        }
        if (!TextUtils.isEmpty(last) && !TextUtils.isEmpty(last.trim())) {
            builder.append(last.trim().charAt(0));
        }
        return builder.toString().toUpperCase();
    }
}
