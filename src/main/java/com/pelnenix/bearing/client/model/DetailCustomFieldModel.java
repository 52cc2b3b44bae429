/*
 * An immutable value object for one custom field, parcelable so it can pass between screens or
 * survive re-creation. The Parcel constructor and writeToParcel handle the three strings in the
 * same order, and CREATOR rebuilds instances from a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One custom field of a detail page: title, text and its type (introductory, bio, additional,
 * web, contact, address), which picks the section it is shown in.
 */
public class DetailCustomFieldModel implements Parcelable {

    private final String title;
    private final String text;
    private final String stringType;

    /**
     * Stores the strings as given; the type string is only kept here and is read by the code that
     * picks the section.
     */
    public DetailCustomFieldModel(String title, String text, String stringType) {
        this.title = title;
        this.text = text;
        this.stringType = stringType;
    }

    /**
     * Reads in the same order writeToParcel writes: title, text, type. A mismatch would put the
     * text into the title.
     */
    protected DetailCustomFieldModel(Parcel in) {
        title = in.readString();
        text = in.readString();
        stringType = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getStringType() {
        return stringType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(stringType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name to rebuild instances; newArray only allocates an empty
     * array.
     */
    public static final Creator<DetailCustomFieldModel> CREATOR = new Creator<DetailCustomFieldModel>() {
        @Override
        public DetailCustomFieldModel createFromParcel(Parcel in) {
            return new DetailCustomFieldModel(in);
        }

        @Override
        public DetailCustomFieldModel[] newArray(int size) {
            return new DetailCustomFieldModel[size];
        }
    };
}
