/*
 * Exports one person, named by the "oid" argument, into a device account the user picks in an
 * AccountSelectionDialog. doExport opens the dialog at once if the fragment is resumed; otherwise
 * it sets exportRequested, and onResume opens the dialog later. onResume also gives this fragment
 * as delegate to a dialog the child fragment manager already holds. When the dialog reports an
 * account, onSelectAccount looks the person up and exports on a background thread, then posts a
 * toast with the exported count to the main looper.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;

import java.util.Collections;

/**
 * Headless fragment exporting one person ("oid" argument, a contact or attendee) into a device
 * account the user picks.
 */
public class ContactExportHandlerFragment extends Fragment implements AccountSelectionDialog.AccountSelectionDelegate {

    public static final String TAG = ContactExportHandlerFragment.class.getSimpleName();
    private static final String DIALOG_TAG = TAG + "AccountSelection";

    /**
     * Set by doExport while the fragment is not yet added and resumed; onResume clears it before
     * showing the dialog, so each request opens the dialog only once.
     */
    private boolean exportRequested;

    /**
     * Asks for the account and exports; called right after the fragment was added, so the dialog
     * waits for the fragment to start when needed.
     */
    public void doExport() {
        if (isAdded() && isResumed()) {
            showAccountSelection();
        } else {
            exportRequested = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exportRequested) {
            exportRequested = false;
            showAccountSelection();
        }
        // A dialog the child fragment manager already holds under DIALOG_TAG, such as one restored
        // after recreation, gets this fragment as its delegate again here.
        AccountSelectionDialog existing = (AccountSelectionDialog) getChildFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (existing != null) {
            existing.setDelegate(this);
        }
    }

    private void showAccountSelection() {
        Bundle args = new Bundle();
        // Accounts are read here and passed as the "accounts" argument; getAccounts returns an
        // empty array when reading accounts is denied.
        args.putParcelableArray("accounts", new ContactsAPIHandler(requireContext()).getAccounts());
        AccountSelectionDialog dialog = new AccountSelectionDialog();
        dialog.setArguments(args);
        dialog.setDelegate(this);
        dialog.show(getChildFragmentManager(), DIALOG_TAG);
    }

    @Override
    public void onSelectAccount(@NonNull final Account account) {
        final String oid = getArguments() != null ? getArguments().getString("oid") : null;
        // The application context is captured so the worker thread and the toast do not use this
        // fragment's context.
        final Context context = requireContext().getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ContactsAPIHandler handler = new ContactsAPIHandler(context);
            ContentValues person = handler.getPersonForOid(oid);
            // A missing oid or an unknown person gives a count of 0 and writes nothing; otherwise
            // the count is 1, or 0 if the batch failed.
            final int count = person == null ? 0 : handler.exportContacts(account, Collections.singletonList(person));
            mainHandler.post(() -> Toast.makeText(context, context.getString(R.string.contacts_export_done, count), Toast.LENGTH_SHORT).show());
        }, "ContactExport").start();
    }
}
