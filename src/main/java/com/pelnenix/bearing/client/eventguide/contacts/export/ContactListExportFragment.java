/*
 * Runs a contact export on a single background thread and shows a centred progress bar until the
 * count comes back, then a text with that count. The target account comes from the fragment
 * arguments, or else from the host activity's intent. `exportedCount` marks that the export is
 * done: once it is set, a new view shows it instead of exporting again, and it is also written to
 * the saved state. `exporting` stops a recreated view from starting a second export while the
 * first one is still running. The result is posted to the main thread and is shown only if the
 * fragment still has a view.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exports all of the user's event contacts into the device account given as "selectedAccount"
 * (argument, or extra of the launching intent) and shows how many were exported.
 */
public class ContactListExportFragment extends Fragment {

    /**
     * Exports run one at a time off the main thread. The executor is shut down in `onDestroy`.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lets the export result update the field and the views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressBar progress;
    private TextView result;
    /**
     * Null until an export has finished. After that it holds the number of contacts exported.
     */
    private Integer exportedCount;
    /**
     * Set when the export is submitted and never reset, so a recreated view does not start a
     * second export.
     */
    private boolean exporting;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a rotation, so a running export reports to the recreated view instead of
        // a second export starting.
        setRetainInstance(true);
        // Restores a finished count after the fragment is rebuilt from saved state, where the
        // retained instance is not available.
        if (savedInstanceState != null && savedInstanceState.containsKey("exportedCount")) {
            exportedCount = savedInstanceState.getInt("exportedCount");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both views are centred in the same frame and overlap, so only their visibility decides
        // which one shows.
        FrameLayout root = new FrameLayout(inflater.getContext());
        progress = new ProgressBar(inflater.getContext());
        progress.setId(R.id.progress_indicator);
        result = new TextView(inflater.getContext());
        result.setId(android.R.id.text1);
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(progress, center);
        // The result view gets its own copy of the centred layout params.
        root.addView(result, new FrameLayout.LayoutParams(center));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(R.string.contacts_my_contacts_title);
        // The export is already done, so the count is shown and nothing runs.
        if (exportedCount != null) {
            showResult(exportedCount);
            return;
        }
        // The account is read on the main thread before the task is submitted. It may be null, and
        // it is passed on as it is.
        final Account account = getSelectedAccount();
        // Only the progress bar shows until the count arrives.
        result.setVisibility(View.GONE);
        // A view recreated while the export runs keeps its progress bar. The posted result fills
        // it in later if this view still exists.
        if (exporting) {
            return;
        }
        exporting = true;
        executor.execute(() -> {
            ContactsAPIHandler handler = new ContactsAPIHandler();
            List<ContentValues> contacts = handler.getExportableContacts();
            final int count = handler.exportContacts(account, contacts);
            // The count is stored even when there is no view, so the next `onViewCreated` or
            // `onSaveInstanceState` can use it.
            mainHandler.post(() -> {
                exportedCount = count;
                // The fragment may have been detached, or its view destroyed, before the export
                // finishes.
                if (isAdded() && getView() != null) {
                    showResult(count);
                }
            });
        });
    }

    @Nullable
    private Account getSelectedAccount() {
        Bundle args = getArguments();
        Account account = args != null ? args.getParcelable("selectedAccount") : null;
        // Used only when the arguments give no account.
        if (account == null && getActivity() != null && getActivity().getIntent() != null) {
            account = getActivity().getIntent().getParcelableExtra("selectedAccount");
        }
        return account;
    }

    private void showResult(int count) {
        progress.setVisibility(View.GONE);
        result.setVisibility(View.VISIBLE);
        result.setText(getString(R.string.contacts_export_done, count));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only once the count is known. `onCreate` treats a missing key as "no
        // result yet".
        if (exportedCount != null) {
            outState.putInt("exportedCount", exportedCount);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // `shutdown` accepts no new tasks but lets a running export finish.
        executor.shutdown();
    }
}
