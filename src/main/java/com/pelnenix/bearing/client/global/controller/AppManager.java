/*
 * Gives app-wide access to the events that sync and other app-wide tasks work on.
 */
package com.pelnenix.bearing.client.global.controller;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide view of the open events.
 */
public final class AppManager {

    private AppManager() {
    }

    /**
     * The events whose data the sync works on: the primary (selected) event; events opened as its
     * departments share its database, so they are covered by it. Empty when no event is open.
     */
    @WorkerThread
    @NonNull
    public static List<Event> getEventForPrimaryEventIncludingDepartments() {
        // The list holds at most the selected event and is empty when no event is selected.
        List<Event> events = new ArrayList<>();
        Event primaryEvent = Event.getSelectedEvent();
        if (primaryEvent != null) {
            events.add(primaryEvent);
        }
        return events;
    }
}
