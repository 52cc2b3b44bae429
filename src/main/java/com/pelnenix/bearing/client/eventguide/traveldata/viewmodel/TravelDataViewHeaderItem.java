/*
 * Immutable header row data for one travel entry, built with Builder and read by the travel list
 * adapter to draw the entry's icon and long-form date.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.Calendar;

/**
 * Header row of a travel entry: its icon (flight or hotel) and its date.
 */
public class TravelDataViewHeaderItem {

    /**
     * Drawable resource id; it stays 0 when Builder.icon is never called.
     */
    private final int icon;
    /**
     * May be null; the adapter then shows an empty date.
     */
    private final Calendar date;

    private TravelDataViewHeaderItem(Builder builder) {
        this.icon = builder.icon;
        this.date = builder.date;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    @Nullable
    public Calendar getDate() {
        return date;
    }

    public static class Builder {
        private int icon;
        private Calendar date;

        public Builder icon(@DrawableRes int icon) {
            this.icon = icon;
            return this;
        }

        public Builder date(@Nullable Calendar date) {
            this.date = date;
            return this;
        }

        public TravelDataViewHeaderItem build() {
            return new TravelDataViewHeaderItem(this);
        }
    }
}
