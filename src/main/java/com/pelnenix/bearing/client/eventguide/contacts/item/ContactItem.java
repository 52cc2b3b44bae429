/*
 * List entry wrapping a Contact that parcels only the oid. The parcel constructor reads the oid
 * and looks the contact up again with SyncObject.findFirstByOid. A restored item therefore
 * reflects the database at restore time and holds whatever that lookup returns.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * A contact entry. Only the contact's oid is parcelled; the contact is read again from the
 * database when the item is restored.
 */
public class ContactItem implements IContactItem {

    private final Contact contact;
    /**
     * Taken from the contact at construction and kept separately, so the oid survives parceling
     * whatever the lookup on restore returns.
     */
    private final String oid;

    public ContactItem(@Nullable Contact contact) {
        this.contact = contact;
        this.oid = contact != null ? contact.getOid() : null;
    }

    protected ContactItem(Parcel in) {
        oid = in.readString();
        // A null oid skips the lookup and leaves contact null.
        contact = oid != null ? SyncObject.findFirstByOid(Contact.class, oid) : null;
    }

    @Nullable
    public Contact getContact() {
        return contact;
    }

    @Nullable
    public String getOid() {
        return oid;
    }

    @Override
    public int getItemType() {
        return TYPE_CONTACT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
    }

    /**
     * Rebuilds items through the parcel constructor, which reads the single string writeToParcel
     * wrote.
     */
    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
