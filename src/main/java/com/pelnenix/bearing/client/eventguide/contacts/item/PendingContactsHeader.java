/*
 * List entry carrying the pending request count as a preformatted string. That string is the only
 * value written to and read from the parcel.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;

import androidx.annotation.Nullable;

/**
 * Header entry announcing the number of pending contact requests (already formatted for a badge).
 */
public class PendingContactsHeader implements IContactItem {

    /**
     * Held as text, not a number, so it keeps whatever badge form the caller formatted; it may be
     * null.
     */
    private final String count;

    public PendingContactsHeader(@Nullable String count) {
        this.count = count;
    }

    protected PendingContactsHeader(Parcel in) {
        count = in.readString();
    }

    @Nullable
    public String getCount() {
        return count;
    }

    @Override
    public int getItemType() {
        return TYPE_PENDING_HEADER;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(count);
    }

    /**
     * Rebuilds headers through the parcel constructor, which reads back the single string
     * writeToParcel wrote.
     */
    public static final Creator<PendingContactsHeader> CREATOR = new Creator<PendingContactsHeader>() {
        @Override
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in);
        }

        @Override
        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
