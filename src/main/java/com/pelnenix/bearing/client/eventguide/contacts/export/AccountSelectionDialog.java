/*
 * Shows the device accounts passed in the "accounts" arguments array as a list of names and
 * reports the tapped one to a delegate. With no accounts, only a message and Cancel are shown.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the device account ("accounts" argument) that exported contacts are saved
 * under; the choice goes to the delegate.
 */
public class AccountSelectionDialog extends DialogFragment {

    public interface AccountSelectionDelegate {
        void onSelectAccount(Account account);
    }

    /**
     * A plain field, not kept in the arguments; when it is null, a tap only dismisses the dialog.
     */
    private AccountSelectionDelegate delegate;

    public void setDelegate(@Nullable AccountSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final List<Account> accounts = new ArrayList<>();
        Bundle args = getArguments();
        Parcelable[] parcelables = args != null ? args.getParcelableArray("accounts") : null;
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                // Entries that are not Account objects are skipped, so the list may be shorter
                // than the array.
                if (parcelable instanceof Account) {
                    accounts.add((Account) parcelable);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.contacts_export_choose_account)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        if (accounts.isEmpty()) {
            builder.setMessage(R.string.contacts_export_no_account);
        } else {
            String[] names = new String[accounts.size()];
            // names follows the order of accounts, so the tapped index which picks the matching
            // Account.
            for (int i = 0; i < names.length; i++) {
                names[i] = accounts.get(i).name;
            }
            builder.setItems(names, (dialog, which) -> {
                if (delegate != null) {
                    delegate.onSelectAccount(accounts.get(which));
                }
                dialog.dismiss();
            });
        }
        return builder.create();
    }
}
