/*
 * Connects the user's contacts screen to its MyContactsListRecyclerAdapter. It supplies the
 * selection for the contacts query, hands loaded cursors to the adapter and passes the pending
 * requests cursor's row count to the adapter's header.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;

/**
 * Selection of the user's contacts list (accepted and requested contacts; only scanned ones
 * while signed out) and the pending-requests count shown above it.
 */
public class MyContactsViewModel extends BaseContactsViewModel {

    private final MyContactsListRecyclerAdapter adapter;

    public MyContactsViewModel(@NonNull MyContactsListRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public String getBaseSelection() {
        // The clause is chosen on each call, so signing in or out changes the selection for the
        // next query.
        return "(" + (AuthenticationHelper.isAuthenticated()
                ? ContactsModel.ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE
                : ContactsModel.SCANNED_CONTACTS_WHERE_CLAUSE) + ")";
    }

    public void swapCursor(@Nullable Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    /**
     * @return true when the list has at least one contact (the export needs one)
     */
    public boolean hasAcceptedContacts() {
        // Counts cursor rows only, not the header, so pending requests alone do not make this
        // true.
        return adapter.getContactCount() > 0;
    }

    /**
     * @return true when neither contacts nor a pending-requests header are shown
     */
    public boolean shouldShowEmpty() {
        // Includes the header row, so a list showing only the pending requests header is not
        // empty.
        return adapter.getItemCount() == 0;
    }

    public void onPendingContactsLoadFinished(@Nullable Cursor cursor) {
        // Only the row count is read here; a null or closed cursor counts as zero and hides the
        // header.
        adapter.setPendingContactsCount(cursor == null || cursor.isClosed() ? 0 : cursor.getCount());
    }

    public void onPendingContactsLoaderReset() {
        adapter.setPendingContactsCount(0);
    }
}
