/*
 * Carries the event, its oid and an optional URL from a push, and openURLContent starts exactly
 * one activity from them. A web URL is tried first through IntentBuilder. If that gives no intent
 * or throws, control falls through to the event guide, which gets the oid, the event when known,
 * and a URL to open next.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.account.PostLoginAction;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

/**
 * Opens what a tapped push points to: a web link in its screen, otherwise the event guide of the
 * push's event with the push's nx:// screen (or the event's notifications when it names none).
 * Runs at once, or after login when the event needs one.
 */
public class PushNotificationPostAction implements PostLoginAction {

    private static final String TAG = PushNotificationPostAction.class.getSimpleName();

    @Nullable
    private final Event event;
    private final String eventOid;
    @Nullable
    private final String nxUrl;

    public PushNotificationPostAction(@Nullable Event event, String eventOid, @Nullable String nxUrl) {
        this.event = event;
        this.eventOid = eventOid;
        this.nxUrl = nxUrl;
    }

    @Override
    public void openURLContent(@NonNull Context context) {
        if (!TextUtils.isEmpty(nxUrl) && (nxUrl.startsWith("http://") || nxUrl.startsWith("https://"))) {
            try {
                Intent intent = new IntentBuilder().buildIntentFromUrl(context, nxUrl);
                if (intent != null) {
                    // Needed because the context may not be an activity, and Android then requires
                    // a new task to start one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }
            } catch (Exception e) {
                CCLogger.warn(TAG, "openURLContent", "Unable to open " + nxUrl + ": " + e.getMessage());
            }
        }
        Intent intent = new Intent(context, EventGuideController.class);
        // CLEAR_TOP reuses an event guide already in the task and removes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("eventOid", eventOid);
        if (event != null) {
            intent.putExtra("com.pelnenix.activeEvent", event);
        }
        // A web URL whose intent failed also ends up here, so the guide receives that http URL;
        // only an empty URL falls back to the notifications fragment.
        intent.putExtra("nx_url_to_open_next", TextUtils.isEmpty(nxUrl) ? "nx://eventCompass?fragment=notifications" : nxUrl);
        context.startActivity(intent);
    }

    public String getEventOid() {
        return eventOid;
    }

    @Nullable
    public String getNxUrl() {
        return nxUrl;
    }
}
