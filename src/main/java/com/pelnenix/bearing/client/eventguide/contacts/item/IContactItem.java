/*
 * Parcelable list entry whose getItemType returns TYPE_CONTACT or TYPE_PENDING_HEADER, so a list
 * can tell the two kinds apart.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * One entry of a contacts list: a contact or the pending-requests header.
 */
public interface IContactItem extends Parcelable {
    int TYPE_CONTACT = 0;
    int TYPE_PENDING_HEADER = 1;

    int getItemType();
}
