/*
 * Takes an event oid from an intent extra or from a link's last path segment. On a background
 * thread it loads that event, stores a newly handed-over secret, runs the event's database
 * migrations and selects the event. The result is posted back to the main thread, which starts the
 * splash screen with the event and finishes the activity; a missing or failed event ends in a
 * toast instead. The executor is static and single-threaded, so openings from several instances
 * run one after another rather than at once.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens an event that is already downloaded: selects it, keeps the event secret handed over by the
 * access check, brings its database up to date, then shows the event's splash screen
 * (SplashController) and leaves. Also opened by the deep link an event stores for itself
 * ({@code <cc_intent_filter_default_scheme>://<cc_intent_filter_default_host>/<eventOid>}).
 */
public class EventOpeningActivity extends AppCompatActivity {
    private static final String TAG = EventOpeningActivity.class.getSimpleName();

    private static final String EXTRA_EVENT_OID = "eventOid";
    private static final String EXTRA_EVENT_NAME = "eventName";
    private static final String EXTRA_EVENT_SECRET = "eventSecret";

    /**
     * Shared by all instances: two quick openings queue up and prepare their events in turn, never
     * concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NonNull
    public static Intent buildEventOpeningIntent(@Nullable Context context, @NonNull String eventOid,
                                                 @Nullable String eventName, @Nullable String eventSecret) {
        // Without a caller context the application context is used. Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an activity, so
        // the flag is added only in that case.
        Context from = context != null ? context : ApplicationDelegate.getContext();
        Intent intent = new Intent(from, EventOpeningActivity.class);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_EVENT_SECRET, eventSecret);
        if (context == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain indeterminate spinner is the whole screen while the event is prepared off the
        // main thread.
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);

        // Opened from a deep link <cc_intent_filter_default_scheme>://<host>/<eventOid>, the oid is the
        // link's last path segment
        final String eventOid = getIntent().getStringExtra(EXTRA_EVENT_OID) != null
                ? getIntent().getStringExtra(EXTRA_EVENT_OID)
                : (getIntent().getData() != null ? getIntent().getData().getLastPathSegment() : null);
        final String eventSecret = getIntent().getStringExtra(EXTRA_EVENT_SECRET);
        // With neither an oid extra nor a link that has a path segment there is nothing to open,
        // so the activity closes without a message.
        if (TextUtils.isEmpty(eventOid)) {
            finish();
            return;
        }
        // Only a fresh start prepares the event; an instance recreated with saved state does not
        // queue a second preparation.
        if (savedInstanceState == null) {
            EXECUTOR.execute(() -> {
                final Event event = prepareEvent(eventOid, eventSecret);
                mainHandler.post(() -> onEventPrepared(event));
            });
        }
    }

    /**
     * Runs off the main thread. Returns the selected event, or null if it is not on the device.
     */
    @Nullable
    private Event prepareEvent(@NonNull String eventOid, @Nullable String eventSecret) {
        try {
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            // isDownloaded is compared with Boolean.TRUE, so a null flag counts as not downloaded,
            // just like false.
            if (event == null || !Boolean.TRUE.equals(event.isDownloaded())) {
                return null;
            }
            // An empty or absent secret keeps the one already stored; only a non-empty secret
            // overwrites it and is saved.
            if (!TextUtils.isEmpty(eventSecret)) {
                event.setEventSecret(eventSecret);
                event.save();
            }
            EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(
                    getApplicationContext(), eventOid, event.getPackageEncryptionKey());
            // A failed migration is only logged; the event is still selected and opened.
            if (status != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                CCLogger.warn(TAG, "Event database migration of " + eventOid + " ended with " + status);
            }
            Event.setSelectedEvent(event);
            PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
            return event;
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "Could not open event " + eventOid + ": " + e.getMessage());
            return null;
        }
    }

    private void onEventPrepared(@Nullable Event event) {
        // The user may have left while the background work ran; in that case the result is
        // dropped.
        if (isFinishing()) {
            return;
        }
        if (event == null) {
            Toast.makeText(this, R.string.event_opening_failed_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
        AuthenticationHelper.checkUserAccess(this);
        CheckAccessTokenExpiry.checkWhileOnline();
        finish();
    }
}
