/*
 * Supplies the pending requests selection for the query and passes loaded cursors to its
 * PendingContactsRecyclerAdapter; isEmpty reports whether that cursor has no rows.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;

/**
 * Selection of the pending contact requests list and the adapter showing them.
 */
public class PendingContactsViewModel extends BaseContactsViewModel {

    private final PendingContactsRecyclerAdapter adapter;

    public PendingContactsViewModel(@NonNull PendingContactsRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public String getBaseSelection() {
        return ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE;
    }

    public void swapCursor(@Nullable Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    public boolean isEmpty() {
        // Also true for a null or closed cursor, since getContactCount returns zero then.
        return adapter.getContactCount() == 0;
    }
}
