/*
 * Resolves the event a screen should show. The activity behind a fragment or context is found by
 * unwrapping context wrappers, and its launch intent is checked for a parcelled event under the
 * extra key. When that event is absent or can't be read, the globally selected event is returned,
 * so an activity opened for a specific event overrides the selection without changing it.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Finds the event a screen works on: the event handed to its activity in the extra
 * {@link #EXTRA_ACTIVE_EVENT} if there is one, else the selected event.
 */
public final class ActiveEventHelper {

    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * Marks the activities that show the content of an event; while one of them is shown the
     * event data is kept in sync (see SyncCounter).
     */
    public interface IActiveEventContext {
    }

    private ActiveEventHelper() {
    }

    @Nullable
    public static Event getActiveEvent(@Nullable Fragment fragment) {
        // A null or detached fragment gives a null activity, which leads straight to the selected
        // event.
        return getActiveEvent(fragment != null ? fragment.getActivity() : null);
    }

    @Nullable
    public static Event getActiveEvent(@Nullable Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra(EXTRA_ACTIVE_EVENT)) {
                try {
                    Event event = intent.getParcelableExtra(EXTRA_ACTIVE_EVENT);
                    if (event != null) {
                        return event;
                    }
                } catch (RuntimeException e) {
                    // an unreadable extra falls back to the selected event
                }
            }
        }
        return Event.getSelectedEvent();
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        // Unwraps wrappers such as a themed context around an activity; an application context
        // yields null because no activity lies in its chain.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
