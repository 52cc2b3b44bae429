/*
 * Carries the paged attendee list and a loading message together, so both reach the screen as one
 * value; either part may be null, and both are kept exactly as given.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import androidx.annotation.Nullable;
import androidx.paging.PagedList;

/**
 * A page list of attendees together with the data source's loading message (null when the list
 * loaded normally).
 */
public class AttendeeListLoadingResult {

    private final PagedList<AttendeeListItem> data;
    private final String message;

    public AttendeeListLoadingResult(@Nullable PagedList<AttendeeListItem> data, @Nullable String message) {
        this.data = data;
        this.message = message;
    }

    @Nullable
    public PagedList<AttendeeListItem> getData() {
        return data;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
