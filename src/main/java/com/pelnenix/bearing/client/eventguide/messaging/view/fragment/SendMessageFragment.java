/*
 * Shows one conversation, either one-to-one or with a group, and lets the user send messages
 * through a bound messaging service, block or unblock the other party, and view recipient details.
 * The channel, recipient ids and block flags come from the arguments or saved state in onCreate,
 * and onStart applies them again. onStart then binds the service, builds a fresh model and
 * registers a local broadcast receiver, and onStop undoes the binding and the receiver. Once the
 * service connects, SendMessageListener registers, opens the channel, requests history and merges
 * it with local storage; offline, history is read from local storage instead. The text box accepts
 * typing only after a visibility check broadcasts that it may be enabled.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.VisibilityRequirements;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragmentKt;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MessagingAdapter;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Arrays;
import java.util.List;

@Instrumented
public class SendMessageFragment extends ListViewFragment {

    static final String TAG = SendMessageFragment.class.getSimpleName();

    /**
     * Keys inside the nested "com.pelnenix.extraData" bundle, which onSaveInstanceState writes and
     * setupFromBundle and onStart read; the two block keys are stored only for one-to-one chats.
     */
    private static final String CONFIG_KEY_CHANNEL = "messaging_channel";
    private static final String CONFIG_KEY_USER_CHANNELS = "messaging_users";
    private static final String CONFIG_KEY_BLOCKING = "messaging_blocking";
    private static final String CONFIG_KEY_BLOCKED = "messaging_blocked";

    /**
     * These three are static, so every instance of this fragment shares the last configured model,
     * channel and recipient list. Opening a second conversation overwrites them for the first, so
     * onStart restores channel and recipients from this instance's config bundle.
     */
    static MessagingModel model;
    static String channel;
    static List<String> attendeeMessagingIds;

    /**
     * When true, showInput does nothing and onStart hides the input row; it is read from the
     * config bundle and never toggled by the block flow below.
     */
    boolean isBlocked;

    private EditText messageText;
    private Bundle configBundle;
    private ThemedProgressDialogFragment progressDialog;
    private MessagingServiceConnection conn;
    private BroadcastReceiver receiver;
    /**
     * Whether this user is blocking the other party; it picks the block menu title and request
     * code and is flipped only after a request succeeds.
     */
    private boolean isBlocking;
    /**
     * Sends counted since the view was created; reported and reset to zero in onDestroyView.
     */
    private int sentCount = 0;
    /**
     * Set true only by the enable-text-box broadcast and never reset here; until then, clicks on
     * the text box clear its focus.
     */
    private boolean visible = false;

    /**
     * The receiver is created once and reused across onStart calls; LocalBroadcastManager delivers
     * only in-process broadcasts, and onStop unregisters it.
     */
    private void registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // A null or empty action returns early, which also keeps a null String out of
                    // the switch below, where it would throw.
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        // The visibility check passed: drop the spinner, mark the box usable,
                        // allow the keyboard, and if the box lacks focus, take it and force the
                        // keyboard open.
                        case "com.pelnenix.visibilityEnableTextBox":
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            progressDialog = null;
                            visible = true;
                            messageText.setShowSoftInputOnFocus(true);
                            if(!messageText.hasFocus()) {
                                messageText.requestFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if(inputMethodManager!=null) {
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                            break;
                        case "com.pelnenix.visibilityStartSpinner":
                            // The dialog is reused, and the isAdded check keeps a repeated start
                            // broadcast from showing it twice.
                            if (progressDialog == null) {
                                progressDialog = new ThemedProgressDialogFragment();
                            }
                            if (!progressDialog.isAdded()) {
                                progressDialog.show(getParentFragmentManager(), "themed_progress_dialog_fragment");
                            }
                            break;
                        // The check ended without enabling the box, so focus is dropped and the
                        // keyboard stays closed.
                        case "com.pelnenix.visibilityFinishSpinner":
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            progressDialog = null;
                            messageText.clearFocus();
                            break;
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.visibilityEnableTextBox");
        filter.addAction("com.pelnenix.visibilityStartSpinner");
        filter.addAction("com.pelnenix.visibilityFinishSpinner");

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    /**
     * The keyboard starts disabled on focus, and gaining focus is routed to the click handler so
     * that tapping or focusing both run the visibility check.
     */
    private void initMessageText() {
        final View view = getView();
        if (view == null) {
            return;
        }

        messageText = view.findViewById(R.id.message_content);
        messageText.setShowSoftInputOnFocus(false);
        messageText.setOnFocusChangeListener((view1, hasFocus) -> {
            if(getActivity()!=null
                    && !getActivity().isFinishing()) {
                if (messageText.hasFocus()) {
                    messageText.callOnClick();
                }
            }
        });

        messageText.setOnClickListener(view1 -> {
            // Requests the attendee visibility check for the selected event, naming the enable
            // action as the broadcast to send back to the receiver above.
            VisibilityRequirements.handleCheckAttendeeVisibility(Event.getSelectedEventOid(), "com.pelnenix.visibilityEnableTextBox", null);

            // Before the enable broadcast has arrived, focus is taken away at once, so the box
            // cannot be typed into while the check is pending.
            if(!visible) {
                messageText.clearFocus();
            }
        });
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_send_message_layout;
    }

    @Override
    protected void setupDataSource(Bundle bundle) {
        // The adapter starts with attendee info only; the model is attached later by the model's
        // change listener set in onStart.
        setListAdapter(new MessagingAdapter(getActivity(), ContentProviderHelper.getAttendeeInfo()));
    }

    /**
     * Does nothing when the view is not created yet or the layout has no input row.
     */
    private void setInputVisibility(int visibility) {
        View view = getView();
        if (view == null) {
            return;
        }

        LinearLayout input = view.findViewById(R.id.input);
        if (input != null) {
            input.setVisibility(visibility);
        }
    }

    private void dismissKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AndroidUtility.dismissKeyboard(activity);
        }
    }

    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();
    }

    /**
     * Unblocking the other party does not reveal the input while this user is itself blocked.
     */
    final void showInput() {
        if (isBlocked) {
            return;
        }

        setInputVisibility(View.VISIBLE);
    }

    private void setSoftInputMode(int softInputMode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(softInputMode);
        }
    }

    private void initSendButton() {
        View view = getView();
        if (view == null) {
            return;
        }

        // When offline at view creation, the input is hidden and no send listener is attached; it
        // stays so until the view is created again.
        if (getActivity() != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            hideInput();
            return;
        }

        ImageButton sendButton = view.findViewById(R.id.send_button);
        if (sendButton == null) {
            return;
        }

        // Blank or whitespace-only text is ignored, but non-blank text is sent untrimmed: "  hi "
        // goes out as is, while "   " is dropped.
        sendButton.setOnClickListener(view1 -> {
            if (messageText == null) {
                return;
            }

            String text = messageText.getText().toString();
            if (!text.trim().isEmpty()) {
                if (getActivity() instanceof GuideActivity) {
                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.SEND_MESSAGE);
                }
                sendMessage(text);
                // Counted whatever sendMessage did, since it returns nothing; offline or failed
                // sends only show a toast there.
                increaseMessageSentCount();
                // Result code 902 is set on the host after each non-empty send, and then the box
                // is emptied.
                getActivity().setResult(902);
                messageText.setText(null);
            }
        });
    }

    private void increaseMessageSentCount() {
        sentCount++;
    }

    private void logEventMessageEnd() {
        // Reports the send count with the number of recipients; requires attendeeMessagingIds to
        // be set.
        AnalyticsEngine.logEventMessageSent(sentCount, attendeeMessagingIds.size());
    }

    /**
     * Uses the static channel and recipients, the selected event and the current user, and needs
     * conn from onStart; a false return from the connection shows the send-failed toast.
     */
    protected void sendMessage(@NonNull String text) {
        if (getActivity() != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            showToast(R.string.messaging_errors_device_offline);
            return;
        }

        String eventId = Event.getSelectedEventOid();
        String senderId = User.getInstance().getOid();
        if (!conn.sendMessage(channel, text, senderId, attendeeMessagingIds, eventId)) {
            showSendFailedError();
        }
    }

    private void showSendFailedError() {
        showToast(R.string.messaging_errors_send_failed);
    }

    /**
     * Loads local history in the background, falls back to an empty history for the current
     * channel when none is stored, and then loads on the main thread.
     */
    private void readLocalHistory() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return model.getFromLocal(ApplicationDelegate.getContext());
            }

            @Override
            protected void onPostExecute(Object history) {
                if (history != null) {
                    model.setHistory((MessageHistory) history);
                } else {
                    model.setHistory(MessageHistory.emptyHistory(channel));
                }

                model.loadWithMore(false);
            }
        }.execute();
    }

    private void writeLocalHistory() {
        // Saves the model off the main thread on every pause. The static model is read now, before a
        // conversation opened on top replaces it in its onStart.
        final MessagingModel pausedModel = model;
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                pausedModel.saveToLocal(ApplicationDelegate.getContext());
                return null;
            }
        }.execute();
    }

    /**
     * Stops early when the channel or recipients are missing, the user is not on the attendee
     * list, or the activity is gone.
     */
    final void configureMessagingService() {
        if (channel == null || attendeeMessagingIds == null) {
            CCLogger.error(TAG, "configureMessagingService", "Unable to configure messaging service - channel = "
                    + channel + " and/or attendeeMessagingIds = " + attendeeMessagingIds + " is invalid");
            return;
        }

        if (!NavigationAccessController.isUserOnAttendeeList()) {
            return;
        }

        if (getActivity() == null) {
            CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
            return;
        }

        // If we're online do nothing here - will handle the history when we receive a 'success'
        // message from the messaging service connection. Otherwise we get history here from
        // local storage.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            readLocalHistory();
        }
    }

    /**
     * Writes the same nested layout that setupFromBundle reads; attendeeMessagingIds must be
     * non-null here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle bundle = new Bundle();
        bundle.putString(CONFIG_KEY_CHANNEL, channel);
        bundle.putStringArray(CONFIG_KEY_USER_CHANNELS, attendeeMessagingIds.toArray(new String[0]));

        if (!isGroupChat()) {
            bundle.putBoolean(CONFIG_KEY_BLOCKING, isBlocking);
            bundle.putBoolean(CONFIG_KEY_BLOCKED, isBlocked);
        }

        outState.putBundle("com.pelnenix.extraData", bundle);
    }

    /**
     * Computes the title from the recipient ids off the main thread and applies it only when
     * hosted by GuideActivity.
     */
    protected void setTitle() {
        new AsyncTask<Void, Object, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return NavigationHelper.getMessagingTitle(attendeeMessagingIds);
            }

            @Override
            protected void onPostExecute(String title) {
                if (getActivity() instanceof GuideActivity) {
                    ((GuideActivity) getActivity()).setActionBarTitle(title);
                }
            }
        }.execute();
    }

    @Override
    public void onStart() {
        // Runs once the service connects: registering the client and installing the listener here
        // is what starts history loading in handleRegisterSuccess.
        conn = new MessagingServiceConnection(() -> {
            conn.registerClient();
            conn.setListener(new SendMessageListener());
        });

        // The selected event id travels with the bind; a failed bind is only logged and the rest
        // of onStart still runs.
        Intent intent = new Intent(getActivity(), MessagingService.class);
        intent.putExtra("event_oid", Event.getSelectedEventOid());
        if (!getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }

        // Reapplies this instance's channel and recipients to the statics, in case another
        // instance overwrote them.
        if (configBundle != null && configBundle.containsKey("com.pelnenix.extraData")) {
            Bundle nestedBundle = configBundle.getBundle("com.pelnenix.extraData");
            channel = nestedBundle.getString(CONFIG_KEY_CHANNEL);
            attendeeMessagingIds = Arrays.asList(nestedBundle.getStringArray(CONFIG_KEY_USER_CHANNELS));
        }

        // Each start builds a new model; on every change its listener hands that model to the
        // adapter and refreshes the list.
        model = new MessagingModel(channel);
        model.setOnChangedListener(() -> {
            if (getListAdapter() instanceof MessagingAdapter) {
                ((MessagingAdapter) getListAdapter()).setModel(model);
            }
            updateAdapter();
        });
        configureMessagingService();

        registerBroadcastReceiver();

        // Channel info is loaded in the background with the activity as context, and nothing here
        // waits for it.
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... context) {
                ContentProviderHelper.loadChannelInfo(context[0]);
                return null;
            }
        }.execute(getActivity());

        AccessHandler handler = getAccessHandler();
        if (handler != null) {
            handler.redirectToLoginPage(false, null, null, null);
        }

        // The window resizes for the keyboard while the fragment is started, and onStop switches
        // it back to pan.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (isBlocking || isBlocked) {
            hideInput();
        }


        // Shows or hides the blocked overlay from the two flags before the superclass start runs.
        showMessagingUnavailable();

        super.onStart();

        setTitle();
        logMetricPageView();
    }

    /**
     * Logs a detail page view titled "Message Detail" together with the fragment arguments.
     */
    public void logMetricPageView() {
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), getMetricsStringValues());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMessageText();
        initSendButton();
    }

    /**
     * The bottom navigation is hidden while this screen is resumed and shown again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // History is saved and the keyboard dismissed each time the fragment pauses.
        writeLocalHistory();
        dismissKeyboard();

        if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
            ((BaseDrawerOrBottomNavActivity) getActivity()).showBottomNavigationView(true);
        }
    }

    /**
     * Tears down in reverse of onStart: receiver first, then the direct message, client
     * registration and service binding on conn.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
        conn.closeDirectMessage();
        conn.unregisterClient();
        getActivity().unbindService(conn);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * With a retained instance, the count is reported and reset per view rather than per fragment
     * instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logEventMessageEnd();
        sentCount = 0;
    }

    /**
     * Group chats hide Block and show recipient details; one-to-one chats hide Leave and offer
     * Block or Unblock and the attendee's page.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.send_message_fragment, menu);

        MenuItem blockMenuItem = menu.findItem(R.id.block);
        MenuItem leaveMenuItem = menu.findItem(R.id.leave);
        MenuItem viewDetailsItem = menu.findItem(R.id.view_details);

        if (isGroupChat()) {
            blockMenuItem.setVisible(false);

            viewDetailsItem.setOnMenuItemClickListener(menuItem -> {
                viewDetailsMultipleAttendees();
                return false;
            });
        } else {
            leaveMenuItem.setVisible(false);

            // The title reflects isBlocking; onActivityResult invalidates the menu after toggling
            // so that it is rebuilt.
            blockMenuItem.setTitle(isBlocking ? R.string.messaging_unblock : R.string.messaging_block);
            blockMenuItem.setOnMenuItemClickListener(menuItem -> {
                blockChannel(isBlocking);
                return false;
            });

            viewDetailsItem.setOnMenuItemClickListener(menuItem -> {
                // A one-to-one chat has exactly one recipient, so the first id is that attendee.
                NavigationHelper.navigateToAttendee(attendeeMessagingIds.get(0), getActivity());
                return false;
            });
        }
    }

    /**
     * The instance is retained across configuration changes, and saved state takes precedence over
     * the arguments as the config source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (savedInstanceState != null) {
            configBundle = savedInstanceState;
            setupFromBundle(false);
        } else {
            configBundle = getArguments();
            setupFromBundle(true);
        }

        setHasOptionsMenu(true);
    }

    /**
     * When the nested bundle is absent, the static channel and recipients keep whatever an earlier
     * instance set; the block flags are read only for one-to-one chats.
     */
    private void setupFromBundle(boolean initEnabled) {
        if (configBundle == null) {
            return;
        }

        if (configBundle.containsKey("com.pelnenix.extraData")) {
            Bundle nestedBundle = configBundle.getBundle("com.pelnenix.extraData");
            channel = nestedBundle.getString(CONFIG_KEY_CHANNEL);
            attendeeMessagingIds = Arrays.asList(nestedBundle.getStringArray(CONFIG_KEY_USER_CHANNELS));

            if (!isGroupChat()) {
                isBlocking = nestedBundle.getBoolean(CONFIG_KEY_BLOCKING);
                isBlocked = nestedBundle.getBoolean(CONFIG_KEY_BLOCKED);
            }
        }
    }

    /**
     * The unavailable overlay is visible when this user is blocked or blocking, and gone
     * otherwise.
     */
    final void showMessagingUnavailable() {
        View view = getView();
        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
            return;
        }

        view.findViewById(R.id.messaging_unavailable_view).setVisibility(
                isBlocked || isBlocking ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupFastScroll() {

    }

    /**
     * Refreshes and scrolls to the newest message, and sets result code 902 once the adapter holds
     * at least one item.
     */
    final void updateAdapter() {
        MessagingAdapter adapter = (MessagingAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom();

            if (adapter.getCount() >= 1 && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().setResult(902);
            }
        }
    }

    /**
     * Reused between block requests so that only one dialog is shown at a time.
     */
    private BlockIndeterminateProgressDialogFragment blockDialogFragment;

    /**
     * Unblock uses request code 301 and block uses 300; targeting this fragment routes the outcome
     * to onActivityResult, and the dialog's onStart sends the request.
     */
    @VisibleForTesting
    public void blockChannel(boolean unblock) {
        FragmentActivity activity = getActivity();
        if (blockDialogFragment == null) {
            blockDialogFragment = new BlockIndeterminateProgressDialogFragment();
        }
        blockDialogFragment.setTargetFragment(this, unblock ? 301 : 300);
        if (!blockDialogFragment.isAdded()) {
            blockDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    /**
     * Starting the dialog fires the block or unblock request, and the dialog closes itself when
     * the request finishes.
     */
    @Instrumented
    public static class BlockIndeterminateProgressDialogFragment extends ThemedProgressDialogFragment {
        @Override
        public void onStart() {
            super.onStart();

            processRequest();
        }

        private void processRequest() {
            new AsyncTask<Integer, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... integer) {
                    // The target request code selects the API call; any other code yields false,
                    // which reports as cancelled.
                    if (integer[0] == 301) {
                        return ApiUnblockUser.apiUnblockUsers();
                    }

                    if (integer[0] == 300) {
                        return ApiBlockUser.apiBlockUsers();
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        // Success maps to 100, and anything else to RESULT_CANCELED, delivered by
                        // calling the target's onActivityResult directly.
                        int resultCode = success ? 100 : Activity.RESULT_CANCELED;
                        targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
                    }
                    // The task may finish after state is saved, so the dismiss uses the
                    // state-loss-tolerant variant; after the screen is gone there is nothing to dismiss.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTargetRequestCode());
        }
    }

    /**
     * On result 100, an unblock shows input and resubscribes, while a block hides input and
     * unsubscribes. isBlocking then flips, and the overlay and menu follow. For example, with
     * isBlocking false, a successful block hides the input, sets isBlocking true, shows the
     * overlay and retitles the menu to Unblock. A failure only shows a toast and leaves the state
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 300 || requestCode == 301) {
            if (resultCode == 100) {
                if (isBlocking) {
                    showInput();
                    conn.subscribeToChannel(channel);
                } else {
                    hideInput();
                    conn.unsubscribeFromChannel(channel);
                }

                isBlocking = !isBlocking;

                showMessagingUnavailable();
                if (getActivity() != null) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            } else {
                showToast(R.string.messaging_errors_request_failed);
            }
        }
    }

    /**
     * Centered short toast; uses the current activity as its context.
     */
    private void showToast(int resId) {
        Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Passes the recipient ids to the recipient list, which replaces the container and is added to
     * the back stack so that Back returns here.
     */
    private void viewDetailsMultipleAttendees() {
        Bundle recipientListBundle = new Bundle();
        recipientListBundle.putStringArray("attendee_list", attendeeMessagingIds.toArray(new String[0]));

        Fragment fragment = new RecipientListFragment();
        fragment.setArguments(recipientListBundle);

        getActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, fragment, "send_message_fragment_tag")
            .addToBackStack(null)
            .commit();
    }

    /**
     * More than one recipient makes a group chat; the list must be non-null.
     */
    private boolean isGroupChat() {
        return attendeeMessagingIds.size() > 1;
    }

    /**
     * Inner class so that it can read the fragment's static model and channel when service
     * callbacks arrive.
     */
    @Instrumented
    class SendMessageListener implements MessagingServiceConnection.MessagingListener {

        private SendMessageListener() {
        }

        @Override
        public void handleReceiveMessage(MessagingServiceConnection connection, Message msg) {
            // Only model Message payloads are handled; they are appended to the model in the
            // background, and skipped when no event is selected.
            if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message) {
                com.pelnenix.bearing.client.eventguide.messaging.model.Message message = (com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj;

                new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void>() {
                    @Override
                    protected Void doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... params) {
                        if (Event.getSelectedEventOid() == null) {
                            return null;
                        }

                        com.pelnenix.bearing.client.eventguide.messaging.model.Message message = params[0];
                        model.appendMessages(ApplicationDelegate.getContext(), message);
                        return null;
                    }
                }.execute(message);
            }
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection connection) {

        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection connection, Message msg) {
            // After registering, opens the channel and requests its history with filter type 0;
            // the reply arrives in handleFetchHistory.
            connection.directMessageOpen(channel);

            FilterMessage filter = new FilterMessage();
            filter.channel = channel;
            filter.filterType = 0;
            connection.requestHistory(filter);
        }

        /**
         * On success with a HistoryMessage, server history is merged with local storage off the
         * main thread, then set and loaded. On failure, a String payload names the channel to
         * reset to an empty history.
         */
        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection connection, Message msg) {
            if (success) {
                if (msg.obj instanceof HistoryMessage) {
                    HistoryMessage historyMessage = (HistoryMessage) msg.obj;
                    MessageHistory history = historyMessage.history;

                    new AsyncTask<MessageHistory, Integer, Object>() {
                        @Override
                        protected Object doInBackground(MessageHistory... historyArgs) {
                            return model.mergeWithLocal(ApplicationDelegate.getContext(),
                                    historyArgs[0]);
                        }

                        @Override
                        protected void onPostExecute(Object history) {
                            model.setHistory((MessageHistory) history);
                            model.loadWithMore(false);
                        }
                    }.execute(history);
                }
            } else {
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);

                // This local variable shadows the static field only inside the failure branch; the
                // subscribe below is outside that scope and uses the static field.
                String channel = null;
                if (msg.obj instanceof String) {
                    channel = (String) msg.obj;
                }

                if (channel != null) {
                    model.setHistory(MessageHistory.emptyHistory(channel));
                    model.loadWithMore(false);
                }
            }

            // Runs after success and failure alike, including when the payload was not a
            // HistoryMessage, and subscribes to the static channel.
            connection.subscribeToChannel(channel);
        }
    }
}
