/*
 * Describes one title and value line of a travel entry, built with Builder. getDisplayText turns
 * it into the shown text using the item type and the calendar. Text items show their content; date
 * and time items format the calendar with the device's date or time style in the calendar's time
 * zone.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Calendar;

/**
 * Info line of a travel entry: a title and either text (type 2) or a date (type 0) or a time
 * (type 1) taken from a calendar.
 */
public class TravelDataViewItem {

    public static final int TYPE_DATE = 0;
    public static final int TYPE_TIME = 1;
    public static final int TYPE_TEXT = 2;

    /**
     * One of TYPE_DATE, TYPE_TIME or TYPE_TEXT; Builder defaults to TYPE_TEXT.
     */
    private final int itemType;
    private final int titleStringRes;
    private final String content;
    private final Calendar calendar;

    private TravelDataViewItem(Builder builder) {
        this.itemType = builder.itemType;
        this.titleStringRes = builder.titleStringRes;
        this.content = builder.content;
        this.calendar = builder.calendar;
    }

    public int getItemType() {
        return itemType;
    }

    @StringRes
    public int getTitleStringRes() {
        return titleStringRes;
    }

    @Nullable
    public String getContent() {
        return content;
    }

    @Nullable
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * @return the text to show: the content, or the calendar as a medium date or a device-style time
     * (in the calendar's own time zone)
     */
    @Nullable
    public String getDisplayText(@NonNull Context context) {
        // A date or time item without a calendar falls back to its content, which may be null.
        if (itemType == TYPE_TEXT || calendar == null) {
            return content;
        }
        // Any type other than TYPE_TIME and TYPE_TEXT is shown as a medium date. For TYPE_TIME, a
        // calendar at 14:05 shows as "14:05" or "2:05 PM" depending on the device's 24-hour
        // setting.
        java.text.DateFormat format = itemType == TYPE_TIME
                ? DateFormat.getTimeFormat(context)
                : DateFormat.getMediumDateFormat(context);
        // Formatting in the calendar's zone shows the wall-clock time stored with the entry, not
        // the device's local time for the same instant.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static class Builder {
        private int itemType = TYPE_TEXT;
        private int titleStringRes;
        private String content;
        private Calendar calendar;

        public Builder itemType(int itemType) {
            this.itemType = itemType;
            return this;
        }

        public Builder titleStringRes(@StringRes int titleStringRes) {
            this.titleStringRes = titleStringRes;
            return this;
        }

        public Builder content(@Nullable String content) {
            this.content = content;
            return this;
        }

        public Builder calendar(@Nullable Calendar calendar) {
            this.calendar = calendar;
            return this;
        }

        public TravelDataViewItem build() {
            return new TravelDataViewItem(this);
        }
    }
}
