/*
 * Fetches the signed-in user's contacts for the selected event in one request, saves them and
 * notifies the contacts URI. It reports the outcome to an optional listener and, through
 * SyncTaskHelper, to a reply messenger. The nested AsyncTask runs the same sync with no messenger
 * and with its own flag that is never set, so only the listener hears the result there.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Messenger;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the signed-in user's contacts (shared, requested and pending) of the selected event.
 * <p>
 * GET {@code V3_CONTACT_SHARING_CONTACTS_URL} answers {@code {"contacts":[{…contacts row…}]}};
 * the rows are saved into the event's "contacts" table and the contacts URI is notified.
 * The optional listener hears the result (didFinishRequest with the JSON, or didFinishWithError).
 */
public class ContactSync implements ISyncTask {

    private static final String TAG = ContactSync.class.getSimpleName();

    @Nullable
    private final HttpClientResultCallback listener;
    private final AtomicBoolean interrupt;

    public ContactSync(@Nullable HttpClientResultCallback listener, AtomicBoolean interrupt) {
        this.listener = listener;
        // A null flag is replaced by a private one, so only this instance's interrupt() can stop
        // it.
        this.interrupt = interrupt == null ? new AtomicBoolean() : interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sync(Messenger replyTo) throws InterruptedException {
        // This is checked before the try, so an interrupted task sends no done message.
        if (interrupt.get()) {
            // the caller sends the done message for an interrupted task
            throw new InterruptedException("contact sync interrupted");
        }
        int status = SyncTaskHelper.STATUS_OK;
        try {
            // With no selected event, or when not signed in, the listener hears nothing, and the
            // finally still sends an OK done message.
            if (Event.isSelectedEventEmpty() || !AuthenticationHelper.isAuthenticated()) {
                return;
            }
            if (listener != null) {
                listener.didStartRequest();
            }
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_CONTACTS_URL).toString();
            HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
            // Success needs a JSON answer with a body. Anything else is a failure, reported with
            // the ErrorHttpResult's error when there is one and otherwise with an error built from
            // an IllegalStateException.
            if (result instanceof JsonHttpResult && ((JsonHttpResult) result).json != null) {
                JsonHttpResult json = (JsonHttpResult) result;
                JSONArray contacts = json.json.optJSONArray("contacts");
                // A reply without a contacts array saves nothing and sends no notification, yet
                // the status stays OK and the listener still gets didFinishRequest.
                if (contacts != null) {
                    new StreamingJsonDeserializer("contacts").deserializeAndSaveObjects(contacts.toString());
                    notifyContactsChanged();
                }
                if (listener != null) {
                    listener.didFinishRequest(json.statusCode, null, json.json);
                }
            } else {
                status = SyncTaskHelper.STATUS_FAILED;
                HubError error = result instanceof ErrorHttpResult ? ((ErrorHttpResult) result).error : null;
                if (listener != null) {
                    listener.didFinishWithError(error != null ? error : HubError.fromException(new IllegalStateException("no contacts")));
                }
            }
        } catch (SyncException | DatabaseException e) {
            // A failed save marks the run failed and reaches the listener as an error built from
            // the exception.
            CCLogger.error(TAG, "sync", "could not save contacts", e);
            status = SyncTaskHelper.STATUS_FAILED;
            if (listener != null) {
                listener.didFinishWithError(HubError.fromException(e));
            }
        } finally {
            // Sent on every path past the interrupt check, carrying either OK or failure.
            SyncTaskHelper.sendDoneMessage(this, replyTo, status);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    private static void notifyContactsChanged() {
        Event event = Event.getSelectedEvent();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        if (event != null && resolver != null) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(event, "contacts").build(), null);
        }
    }

    /**
     * Runs a contact refresh off the main thread and reports to the listener.
     */
    public static class ContactsFetchAsync extends AsyncTask<Void, Void, Void> {

        @Nullable
        private final HttpClientResultCallback listener;

        public ContactsFetchAsync(@Nullable HttpClientResultCallback listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A fresh false flag and no messenger mean nothing can interrupt this run and no
                // done message goes out.
                new ContactSync(listener, new AtomicBoolean(false)).sync();
            } catch (InterruptedException e) {
                // Only logged; the task returns null either way.
                CCLogger.verbose(TAG, "doInBackground", "contact fetch interrupted");
            }
            return null;
        }
    }
}
