/*
 * Holds a text and whether it is collapsed. The flag is written to and read from a Parcel as a
 * byte, so the expanded or collapsed state survives re-creation.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A long text shown collapsed until the user expands it; the state survives re-creation.
 */
public class ExpandableText implements Parcelable {

    private final String text;
    /**
     * Every new text starts collapsed until setIsCollapsed(false) is called.
     */
    private boolean collapsed = true;

    public ExpandableText(String text) {
        this.text = text;
    }

    /**
     * Must read in writeToParcel's order. Any non-zero byte means collapsed.
     */
    protected ExpandableText(Parcel in) {
        text = in.readString();
        collapsed = in.readByte() != 0;
    }

    public String getText() {
        return text;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setIsCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // The flag is written as a single byte, 1 or 0, to match the read in the Parcel
        // constructor.
        dest.writeByte((byte) (collapsed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExpandableText> CREATOR = new Creator<ExpandableText>() {
        @Override
        public ExpandableText createFromParcel(Parcel in) {
            return new ExpandableText(in);
        }

        @Override
        public ExpandableText[] newArray(int size) {
            return new ExpandableText[size];
        }
    };
}
