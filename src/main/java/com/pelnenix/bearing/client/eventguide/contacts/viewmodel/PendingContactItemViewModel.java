/*
 * Handles the actions on one pending contact row: opening its detail screen from a URL that the
 * sharing handler builds, and accepting or ignoring the request on a background thread.
 * setContactOid must be called first, because each action reads that field.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class PendingContactItemViewModel {

    private String contactOid;
    ContactSharingHandler handler = new ContactSharingHandler();

    public void setContactOid(String contactOid) {
        this.contactOid = contactOid;
    }

    public void viewContactDetail(View v) {
        // Does nothing when no id is set.
        if (!TextUtils.isEmpty(contactOid)) {
            String nxUrl = handler.getNxUrlForContact(contactOid);
            IntentBuilder intentBuilder = new IntentBuilder();
            v.getContext().startActivity(
                    intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl));
        }
    }

    public void acceptContact() {
        // Runs off the main thread.
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                // The id arrives as params[0], holding the value contactOid had when the task
                // started; THREAD_POOL_EXECUTOR lets the task run alongside other tasks instead of
                // waiting in the default serial queue.
                handler.queueUpAcceptContact(params[0]);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }

    public void ignoreContact() {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                // As with accept, this runs on the pool and passes the id, empty or not, to the
                // handler.
                handler.ignoreContactRequest(params[0]);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }
}
