/*
 * Carries a search box's state through a Parcel as two CharSequences and a byte flag, in a fixed
 * order shared by writeToParcel and the Parcel constructor. Both setters, which are also used when
 * reading a parcel, replace null with an empty string.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * State of a list's search box kept across recreation: the text being typed, the last submitted
 * search and whether the search view is expanded. The getters never return null (an unset text is
 * the empty string), so callers can call toString() on them directly.
 */
public class SearchParcel implements Parcelable {

    private CharSequence ongoingSearch = "";
    private CharSequence submittedSearch = "";
    private boolean searchExpanded;

    public SearchParcel() {
    }

    protected SearchParcel(Parcel in) {
        // The read order must match writeToParcel: ongoing text, submitted text, then the expanded
        // flag.
        setOngoingSearch(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        setSubmittedSearch(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        // Any non-zero byte reads as expanded; writeToParcel writes only 1 or 0.
        searchExpanded = in.readByte() != 0;
    }

    public CharSequence getOngoingSearch() {
        return ongoingSearch;
    }

    public void setOngoingSearch(CharSequence ongoingSearch) {
        this.ongoingSearch = ongoingSearch != null ? ongoingSearch : "";
    }

    public CharSequence getSubmittedSearch() {
        return submittedSearch;
    }

    public void setSubmittedSearch(CharSequence submittedSearch) {
        this.submittedSearch = submittedSearch != null ? submittedSearch : "";
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TextUtils.writeToParcel writes the CharSequence in the form that
        // TextUtils.CHAR_SEQUENCE_CREATOR reads back.
        TextUtils.writeToParcel(ongoingSearch, dest, flags);
        TextUtils.writeToParcel(submittedSearch, dest, flags);
        dest.writeByte((byte) (searchExpanded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
