/*
 * Shows the user's received messages in a recycler list with a floating button for composing a
 * group message, while MyMessagesViewModel supplies the adapter, inbox setup and empty-list view.
 * The fragment hands the view model a callback through which it can start login, ask whether the
 * fragment is visible, toggle loading and reach the activity. Each loading change also
 * re-evaluates the button. While the fragment is started, a local broadcast receiver handles three
 * actions: showing the progress dialog, dismissing it, or dismissing it and opening the group
 * message picker. The view model is created in onAttach, so onCreateView and onStart can use it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragmentKt;
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledFloatingActionButton;

/**
 * Fragment to show a list of MyMessages received.
 */
public class MyMessagesRecyclerFragment extends RecyclerFragment {

    /**
     * Log tag used when login redirection fails.
     */
    private static final String TAG = MyMessagesRecyclerFragment.class.getSimpleName();
    private MyMessagesViewModel viewModel;
    private IMyMessagesCallback myMessagesCallback;
    private StyledFloatingActionButton fab;
    /**
     * The start-spinner broadcast creates this lazily, and it is set back to null after every
     * dismissal, so the next start builds a fresh dialog.
     */
    private ThemedProgressDialogFragment progressDialog;
    /**
     * Built once and reused across start and stop cycles, so registration and unregistration refer
     * to the same object.
     */
    private BroadcastReceiver receiver;

    private void registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        case "com.pelnenix.visibilityStartSpinner":
                            if (progressDialog == null) {
                                progressDialog = new ThemedProgressDialogFragment();
                            }
                            // Guards against showing the same dialog twice when several start
                            // broadcasts arrive before a finish.
                            if (!progressDialog.isAdded()) {
                                progressDialog.show(getParentFragmentManager(), "themed_progress_dialog_fragment");
                            }
                            break;

                        case "com.pelnenix.visibilityFinishSpinner":
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            // Clearing the reference makes the next start broadcast create a new
                            // dialog instead of reusing the dismissed one.
                            progressDialog = null;

                            break;

                        case "com.pelnenix.visibilityComposeMessage":
                            // Null when the broadcast carries no such extra; the value is passed
                            // on to the picker unchanged.
                            String visibleMessageOid = intent.getStringExtra("visibleMessageOid");
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            progressDialog = null;

                            // A detached fragment has no activity to open the picker from, so the
                            // user gets a toast built on the application context instead.
                            if (getActivity() != null) {
                                MessagingHelper.openGroupMessagePicker(getActivity(), visibleMessageOid);
                            } else {
                                Toast.makeText(ApplicationDelegate.getContext(), R.string.messaging_messaging_unavailable, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
        }
        // Without an activity the receiver is still created but not registered, so none of the
        // three actions reach it.
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.visibilityComposeMessage");
            intentFilter.addAction("com.pelnenix.visibilityStartSpinner");
            intentFilter.addAction("com.pelnenix.visibilityFinishSpinner");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Paired with the registration in onStart; it runs whenever a receiver object exists.
     */
    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }


    /**
     * The callback interface for communication with the Activity
     */
    public interface IMyMessagesCallback {
        void login();
        boolean isFragmentVisible();
        void setLoading(boolean isLoading);
        FragmentActivity getActivity();
    }

    /**
     * Implementation of the Callback interface for communication with the Activity.
     */
    private class MyMessagesCallback implements IMyMessagesCallback {
        @Override
        public void login() {
            try {
                AuthenticationHelper.redirectActivityToLoginPage(getActivity(), "nx://inbox");
            } catch (Exception ex) {
                CCLogger.error(TAG, "login", "Exception occurred while logging in", ex);
            }
        }

        @Override
        public boolean isFragmentVisible() {
            return isVisible();
        }

        @Override
        public void setLoading(boolean isLoading) {
            // The qualified call reaches the fragment's own setLoading; an unqualified call would
            // resolve to this method and recurse.
            MyMessagesRecyclerFragment.this.setLoading(isLoading);
            updateFloatingActionButton();
        }

        @Override
        public FragmentActivity getActivity() {
            return MyMessagesRecyclerFragment.this.getActivity();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getMyMessagesCallback creates the callback once, so a view model built on a later attach
        // receives the same callback instance.
        viewModel = new MyMessagesViewModel(getMyMessagesCallback());
        viewModel.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach so the view model still gets the activity rather than null.
        viewModel.onDetach(getActivity());
        super.onDetach();
    }

    private void updateFloatingActionButton() {
        // All three conditions must hold. For example, an authenticated user with group messaging
        // enabled but an empty inbox sees no button.
        if (Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING) && AuthenticationHelper.isAuthenticated() && !viewModel.isPageEmpty()) {
            fab.show();

        } else {
            fab.hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
        getActivity().setTitle(getString(R.string.my_messages_title));

        // The holder stays null until onViewCreated supplies the view, so this guard covers a
        // start without a view.
        if(viewModel.getEmptyListViewHolder() != null) {
            viewModel.getEmptyListViewHolder().hideAllElements();
        }

        // Inbox setup runs on every start, so returning to the screen reloads the list.
        viewModel.setupInbox();

        viewModel.logMyMessagesMetrics(getString(R.string.my_messages_title), getArguments());

        // Cancel the inbox notification.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9999);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected int getContentId() {
        return R.layout.my_messages_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter comes from the view model, which stays in place across view recreation while
        // the fragment is attached.
        getRecyclerView().setAdapter(viewModel.getAdapter());
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(decoration);

        fab = (StyledFloatingActionButton) view.findViewById(R.id.my_messages_fab);
        fab.setOnClickListener(v -> viewModel.onAddReceivers());

        // Sets the initial button state. Later changes arrive through the callback's setLoading,
        // which calls this update again.
        updateFloatingActionButton();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setEmptyListViewHolder(view);
        // The list starts in the loading state. It is cleared when the view model reports through
        // the callback's setLoading.
        setLoading(true);
    }

    private IMyMessagesCallback getMyMessagesCallback() {
        // Lazily creates one callback per fragment instance.
        if (myMessagesCallback == null) {
            myMessagesCallback = new MyMessagesCallback();
        }
        return myMessagesCallback;
    }
}
