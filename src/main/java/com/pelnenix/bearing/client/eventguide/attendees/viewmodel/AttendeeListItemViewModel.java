/*
 * Wraps one attendee, possibly null, for binding a list row: it supplies the name in the order
 * from Attendee.AttendeeDisplayOrder and maps a text to a view visibility.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Attendee;

/**
 * Row view model of an attendee in a list (attendees_list_item): the attendee and its name in the
 * user's display order.
 */
public class AttendeeListItemViewModel {

    @Nullable
    public final Attendee attendee;

    private AttendeeListItemViewModel(@Nullable Attendee attendee) {
        this.attendee = attendee;
    }

    /**
     * The only way to create an instance, since the constructor is private.
     */
    public static AttendeeListItemViewModel newInstance(@Nullable Attendee attendee) {
        return new AttendeeListItemViewModel(attendee);
    }

    /**
     * @return the attendee's name in the configured display order, or "" without an attendee
     */
    public String getAttendeeName() {
        if (attendee == null) {
            return "";
        }
        String name = attendee.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.get());
        // A missing display name also gives "", so the row never binds null.
        return name == null ? "" : name;
    }

    /**
     * @return VISIBLE for a non-empty text, GONE otherwise
     */
    public int getTextViewVisibility(@Nullable String text) {
        return TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
    }
}
