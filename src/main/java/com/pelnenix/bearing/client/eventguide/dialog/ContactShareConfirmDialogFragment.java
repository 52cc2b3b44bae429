/*
 * Confirms with the user and then sends a contact share request for one attendee. onCreateDialog
 * only shows the attendee name. The positive button runs shareContact, which finds the attendee in
 * the local store, saves a Contact in the requested state, and posts a retryable request whose
 * outcome is handled by ContactShareSyncHelper.SendShareAsyncDispatchCallback. The target fragment
 * is told RESULT_OK only after the request was dispatched; every early return leaves it without a
 * result.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether to share the user's contact details with an attendee (arguments "attendeeName",
 * "contactableTableName", "attendeeOid"). On yes, the attendee is stored as a requested contact
 * and the share request is queued for the server (rolled back if the server refuses); the target
 * fragment then gets RESULT_OK.
 */
public class ContactShareConfirmDialogFragment extends DialogFragment {

    private static final String TAG = ContactShareConfirmDialogFragment.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing name becomes an empty string so the formatted message still builds.
        String name = args != null ? args.getString("attendeeName") : null;
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.contact_share_confirm_title)
                .setMessage(getString(R.string.contact_share_confirm_message, TextUtils.isEmpty(name) ? "" : name))
                .setPositiveButton(R.string.contact_share_confirm_share, (dialog, which) -> shareContact())
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    private void shareContact() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String tableName = args.getString("contactableTableName");
        String attendeeOid = args.getString("attendeeOid");
        // For the "contacts" table the value is matched against contact_id; otherwise it is looked
        // up as the attendee's oid.
        Attendee attendee = "contacts".equals(tableName)
                ? SyncObject.findFirstByCriteria(Attendee.class, "contact_id = ?", attendeeOid)
                : SyncObject.findFirstByOid(Attendee.class, attendeeOid);
        // If the first lookup found nothing, the same value is tried again as a contact id.
        if (attendee == null) {
            attendee = SyncObject.findFirstByCriteria(Attendee.class, "contact_id = ?", attendeeOid);
        }
        String eventOid = Event.getSelectedEventOid();
        // The share needs an attendee with a contact id, a signed-in user and a selected event,
        // whose oid makes the request retryable. Without all of these nothing is saved or sent,
        // and the target gets no result.
        if (attendee == null || TextUtils.isEmpty(attendee.getContactId()) || !AuthenticationHelper.isAuthenticated()
                || TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "cannot share contact with " + attendeeOid);
            return;
        }

        // the requested contact is kept locally right away; the request callback deletes it again
        // when the server refuses the share
        Contact contact = new Contact();
        // The contact's oid is the attendee's contact id, the same id appended to the share URL,
        // which ties the local row to the request.
        contact.setOid(attendee.getContactId());
        contact.setStatus(Contact.Status.requested.name());
        contact.setFirstName(attendee.getFirstName());
        contact.setLastName(attendee.getLastName());
        contact.setJobTitle(attendee.getJobTitle());
        contact.setOrganizationName(attendee.getOrganizationName());
        contact.setAvatarUrl(attendee.getAvatarUrl());
        contact.save();

        try {
            // The URL ends in the contact id, and the JSON body repeats it under
            // context_attendee_oid.
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            uri.appendEncodedPath(attendee.getContactId());
            JSONObject context = new JSONObject();
            context.put("context_attendee_oid", attendee.getContactId());
            HttpRequest request = CompassHttpClient.getInstance().post(uri.toString(), null, context);
            // retryable takes the selected event's oid, checked non-empty above.
            request.retryable(eventOid);
            // The callback is given as a class rather than an instance, so no reference to this
            // dialog is handed to it.
            request.dispatch(ContactShareSyncHelper.SendShareAsyncDispatchCallback.class);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "share request not built: " + e.getMessage());
            return;
        }

        // getTargetFragment is null when the dialog was shown without a target; then no result is
        // reported.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }
}
