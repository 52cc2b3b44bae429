package com.pelnenix.bearing.client.contactsharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ContactShareSyncHelper {

    /**
     * Lazily created single instance, guarded by the synchronized getInstance so concurrent first
     * calls cannot create two helpers.
     */
    private static ContactShareSyncHelper _instance;

    public static synchronized ContactShareSyncHelper getInstance() {
        if (_instance == null) {
            _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    /**
     * Private so that getInstance is the only way to obtain a helper.
     */
    private ContactShareSyncHelper() {}

    /**
     * Starts a background task that fetches the contacts of the selected event.
     * 
     * @param listener Will be called when the contacts are fetched
     */
    public void getAllContacts(@Nullable HttpClientResultCallback listener) {
        // Without a selected event there is nothing to fetch, and the listener is never called in
        // this case.
        if (Event.isSelectedEventEmpty()) {
            return;
        }

        AsyncTaskInstrumentation.execute(new ContactSync.ContactsFetchAsync(listener), new Void[0]);
    }

    /**
     * Method schedules background requests to send a contact share request to the backend.
     * 
     * @param ownerContact person to share your contact details to
     * @param contact not used
     */
    protected void sendShareRequest(IContact ownerContact, final Contact contact) {
        String selectedEventOid = Event.getSelectedEventOid();
        // Without an authenticated user and a selected event the contact share request can not be sent.
        if (!AuthenticationHelper.isAuthenticated() || 
        		TextUtils.isEmpty(selectedEventOid)) {
        	return;
        }

        try {
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            // The owner is cast to Attendee, so passing any other IContact implementation throws
            // ClassCastException before anything is sent.
            uri.appendEncodedPath(((Attendee)ownerContact).getContactId());

            // Add some context information so the receiver will find the record.
            JSONObject context = new JSONObject();
            // The same contact id is put into the request context so
            // SendShareAsyncDispatchCallback can find and delete the local contact if the request
            // fails.
            context.put("context_attendee_oid", ((Attendee)ownerContact).getContactId());

            HttpRequest request = CompassHttpClient.getInstance().post(uri.toString(), null, context);
            // The request is tied to the selected event oid, which the guard above has already
            // checked is not empty.
            request.retryable(selectedEventOid);
            request.dispatch(SendShareAsyncDispatchCallback.class);
        } catch (JSONException e) {
            // do nothing, we have invalid JSON
        }
    }
    
    /**
     * Method schedules background request to accept a contact share request from the backend
     * 
     * @param contact contact whose share request is accepted
     * @param callbackClass class that contains callback methods that process results
     */
    protected void acceptShareRequest(Contact contact, Class<? extends AcceptAsyncDispatchCallback> callbackClass) {
        // The event oid is read once here and used both for the guard and for the retryable
        // request.
        String selectedEventOid = Event.getSelectedEventOid();
        // Without an authenticated user and a selected event the contact accept request can not be sent.
        if (!AuthenticationHelper.isAuthenticated() || 
            TextUtils.isEmpty(selectedEventOid)) {
            return;
        }

        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
        // The accepted contact is addressed by its own oid, unlike the share request, which uses
        // the attendee contact id.
        uri.appendEncodedPath(contact.getOid());
        HttpRequest request = CompassHttpClient.getInstance().put(uri.toString(),
                (JSONObject) null, (JSONObject) null);
        request.retryable(selectedEventOid);
        request.dispatch(callbackClass);
    }

    /**
     * Method schedules background request to ignore a contact share request from the backend. The
     * contact is removed from the DB right after the request is dispatched.
     * 
     * @param contact contact that will be ignored.
     * @param callbackClass class that contains callback methods that process results
     */
    protected void ignoreShareRequest(Contact contact, Class<? extends IgnoreAsyncDispatchCallback> callbackClass) {
        String selectedEventOid = Event.getSelectedEventOid();
        // Without an authenticated user and a selected event the contact share ignore request can not be sent.
        if (!AuthenticationHelper.isAuthenticated() || 
            TextUtils.isEmpty(selectedEventOid)) {
            return;
        }
        
        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
        uri.appendEncodedPath(contact.getOid());

        // Both body and context are passed as null, so the ignore callback gets no context to look
        // up the contact with.
        HttpRequest request = CompassHttpClient.getInstance().put(uri.toString(), (JSONObject) null, (JSONObject) null);
        request.retryable(selectedEventOid);
        request.dispatch(callbackClass);

        // The contact is deleted locally right after dispatch, without waiting for the result; a
        // failed ignore request only shows an error toast and does not bring the contact back.
        contact.delete();
    }

    /**
     * Creates a Broadcast Receiver that shows a toast for the results of the accept and ignore
     * requests made by this class.
     */
    public BroadcastReceiver getBroadcastReceiver() {
        // The returned receiver is not registered here; the caller has to register it for the four
        // contact actions below, for example with LocalBroadcastManager, because the callbacks
        // send their broadcasts through it.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an action would make the string switch throw a
                // NullPointerException, so it is dropped here.
                if (intent.getAction() == null) {
                    return;
                }

                switch (intent.getAction()) {
                    case "com.pelnenix.contact.ignore.complete":
                        // The application context is used so the toast does not depend on the
                        // context of the receiver's host.
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_ignored, Toast.LENGTH_SHORT).show();
                        break;
                    case "com.pelnenix.contact.ignore.error":
                        // Ignore and accept failures show the same error message.
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT).show();
                        break;
                    case "com.pelnenix.contact.accept.complete":
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();
                        break;
                    case "com.pelnenix.contact.accept.error":
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Callback for the share request. Removes the locally saved contact when the request fails.
     */
    public static class SendShareAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult result) {
        }

        @Override
        public void onBackgroundError(@NonNull HttpRequestDetails requestDetails, @NonNull ErrorHttpResult result) {

            try {
                // The context is the JSON object given to the post in sendShareRequest; it is null
                // for requests that were sent without one.
                JSONObject context = requestDetails.context();

                if (context != null) {
                    // getString throws JSONException when the key is missing, and that exception
                    // is caught below.
                    String attendeeOid = context.getString("context_attendee_oid");
                    Contact contact = (Contact) SyncObject.findFirstByOid(Contact.class, attendeeOid);
                    if (contact != null) {
                        // Roll back the locally saved contact.
                        contact.delete();
                    }
                }
            } catch (JSONException e) {
                // ignored, the context holds no attendee oid
            }
        }

    }
    
    /**
     * Broadcasts the accept outcome and refreshes the contacts of the selected event. The
     * background hooks do nothing, so all the work runs in the post-execute stage.
     */
    public static class AcceptAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onPostExecuteComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult result) {
            super.onPostExecuteComplete(requestDetails, result);

            // The action string has to match the case in getBroadcastReceiver, or no toast is
            // shown.
            Intent intent = new Intent("com.pelnenix.contact.accept.complete");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(intent);

            // notify observers of the contacts entity of the selected event
            Uri entityUri =
                    EventContentProvider.buildEntityUri(
                            Event.getSelectedEventOid(),
                            "contacts").build();
            ApplicationDelegate.getContext().getContentResolver()
                    .notifyChange(entityUri, null);
        }

        @Override
        public void onPostExecuteError(@NonNull HttpRequestDetails requestDetails,
                @NonNull ErrorHttpResult result) {
            super.onPostExecuteError(requestDetails, result);

            Intent intent = new Intent("com.pelnenix.contact.accept.error");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(intent);
        }

        @Override
        public void onBackgroundComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult result) {}

        @Override
        public void onBackgroundError(@NonNull HttpRequestDetails requestDetails, @NonNull ErrorHttpResult result) {}
    };
    
    /**
     * Broadcasts the ignore outcome. The local contact was already deleted in ignoreShareRequest,
     * so on success only observers need to be notified.
     */
    public static class IgnoreAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onPostExecuteComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult result) {

            // Unlike the other post-execute overrides, this one does not call
            // super.onPostExecuteComplete first.
            Intent intent = new Intent("com.pelnenix.contact.ignore.complete");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

            // notify observers of the contacts entity of the selected event
            Uri entityUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();

            ApplicationDelegate.getContext().getContentResolver().notifyChange(entityUri, null);
        }

        @Override
        public void onPostExecuteError(@NonNull HttpRequestDetails requestDetails, @NonNull ErrorHttpResult result) {
            super.onPostExecuteError(requestDetails, result);

            Intent intent = new Intent("com.pelnenix.contact.ignore.error");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onBackgroundComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult result) {}

        @Override
        public void onBackgroundError(@NonNull HttpRequestDetails requestDetails, @NonNull ErrorHttpResult result) {}
    };
}
