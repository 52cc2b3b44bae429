/*
 * Backs a data-bound login prompt dialog: it reads the event icon URL and name from the dialog
 * arguments, exposes them to the layout, and routes Login and close actions to the
 * EventGuideController found by unwrapping a context. The cancelled flag is cleared only by
 * onLogin. In onDestroy it decides whether a dismissal is logged to analytics, before any deferred
 * player actions are dispatched.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BindingAdapter;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

public class LoginPromptViewModel {
    private boolean cancelled = true; // stays true until the user presses Login in the popup.
    private final String eventIconUrl;
    private final String eventName;

    /**
     * Missing keys leave the fields null, so the icon URL reaches ImageLoader as null and the
     * title shows the name as "null".
     */
    public LoginPromptViewModel(@NonNull Bundle args) {
        this.eventIconUrl = args.getString("event_thumb_url");
        this.eventName = args.getString("name");
    }

    /* binding getters used for data binding */

    public String getEventIconUrl() {
        return eventIconUrl;
    }

    /* End binding getters */
    /* binding adapters used for data binding */
    @BindingAdapter("eventIconUrl")
    public static void loadEventIcon(ImageView iconImageView, String url) {
        ImageLoader.loadImage(iconImageView, url);
    }
    /* End binding adapters */

    public String eventTitle(String format) {
        // The caller supplies the format; with "Log in to %s" and the name "Summit" this returns
        // "Log in to Summit".
        return String.format(format, eventName);
    }

    /**
     * Walks down the base contexts of theme wrappers until it reaches an EventGuideController. A
     * context that is not a wrapper ends the walk and yields null, which every action method here
     * accepts.
     */
    @Nullable
    public EventGuideController getEventGuideController(Context context) {
        while (context instanceof ContextThemeWrapper && !(context instanceof EventGuideController)) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        return context instanceof EventGuideController ? (EventGuideController) context : null;
    }

    public void onLogin(@Nullable EventGuideController eventGuideController) {
        cancelled = false; // clear cancelled flag.
        //Popup Login was tapped
        if (eventGuideController != null) {
            eventGuideController.logIn();
        }
    }

    /**
     * Looks the dialog up by LoginPromptFragment.TAG and dismisses it. Without a controller or
     * such a fragment nothing happens, and cancelled is left unchanged either way.
     */
    public void close(@Nullable EventGuideController eventGuideController) {
        if (eventGuideController != null) {
            DialogFragment f = (DialogFragment)
                    eventGuideController.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
            if (f != null) {
                f.dismiss();
            }
        }
    }

    /**
     * Logs only when the prompt closed without Login being pressed.
     */
    private void logDismissMetrics() {
        //Send PROFILE Dismissed metrics if the user dismisses the popup
        if (cancelled) {
            TrackedParameterMap actionMap = new TrackedParameterMap();

            actionMap.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
            actionMap.put(TrackedParameterType.TYPE, TrackedParameterValue.LOGIN_PROMPT);

            AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, actionMap);
        }
    }

    public void onDestroy(@Nullable EventGuideController eventGuideController) {
        // The metrics are logged before any deferred player actions run; with a null controller
        // only the metrics step happens.
        logDismissMetrics();
        if (eventGuideController != null) {
            eventGuideController.dispatchDeferredPlayerActions();
        }
    }
}
