/*
 * Stateless handler whose methods delegate to the ContactShareSyncHelper singleton. For accept and
 * ignore it first looks the contact up locally by oid. Accept changes and saves the local status
 * before the server request is queued, while ignore leaves all changes to the helper. A null,
 * empty or unknown oid makes both do nothing. Both are marked for a worker thread, and both read
 * the database.
 */
package com.pelnenix.bearing.client.contactsharing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * What the contact screens do with shared contacts: refresh them from the server, open one, accept
 * or ignore a pending share request. The requests go through {@link ContactShareSyncHelper}.
 */
public class ContactSharingHandler {
    /**
     * Table name that NavigatorUrl combines with the oid to build the detail URL.
     */
    private static final String CONTACTS_TABLE = "contacts";

    /**
     * Fetches the contacts of the selected event; {@code callback} gets the result.
     */
    public void refreshContacts(@Nullable HttpClientResultCallback callback) {
        // The callback may be null; it is passed to the helper unchanged.
        ContactShareSyncHelper.getInstance().getAllContacts(callback);
    }

    /**
     * @return the nx URL of the contact's detail page
     */
    @NonNull
    public String getNxUrlForContact(@NonNull String contactOid) {
        return NavigatorUrl.detailUrlWithTableNameAndOid(CONTACTS_TABLE, contactOid);
    }

    /**
     * Accepts the pending contact's share request: the contact becomes accepted on the device at
     * once and the request to the server is queued (it is retried while offline).
     */
    @WorkerThread
    public void queueUpAcceptContact(@Nullable String contactOid) {
        Contact contact = findContact(contactOid);
        if (contact != null) {
            // Saved before queuing, so the device shows the contact as accepted even while the
            // queued request is still unsent.
            contact.setStatus(Contact.Status.accepted.name());
            contact.save();
            ContactShareSyncHelper.getInstance().acceptShareRequest(contact,
                    ContactShareSyncHelper.AcceptAsyncDispatchCallback.class);
        }
    }

    /**
     * Ignores the pending contact's share request; the contact is removed from the device.
     */
    @WorkerThread
    public void ignoreContactRequest(@Nullable String contactOid) {
        Contact contact = findContact(contactOid);
        if (contact != null) {
            ContactShareSyncHelper.getInstance().ignoreShareRequest(contact,
                    ContactShareSyncHelper.IgnoreAsyncDispatchCallback.class);
        }
    }

    @Nullable
    private static Contact findContact(@Nullable String contactOid) {
        // Null and empty oids return null without a database query, so callers skip silently.
        if (contactOid == null || contactOid.isEmpty()) {
            return null;
        }
        // Also returns null when no contact has this oid.
        return SyncObject.findFirstByOid(Contact.class, contactOid);
    }
}
