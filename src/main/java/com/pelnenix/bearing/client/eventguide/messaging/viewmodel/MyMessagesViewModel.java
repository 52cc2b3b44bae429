/*
 * Drives the My Messages list. It binds to MessagingService, registers a listener, turns the
 * history messages the service sends back into rows of MyMessagesRecyclerAdapter, and picks the
 * empty-state text and actions. Control runs from onAttach (bind) to the connection callback, then
 * registerClient, handleRegisterSuccess and fetchLastMessageHistories, then one handleFetchHistory
 * call per channel history, then addHistory, whose background task fills display names and appends
 * to the shared MyMessagesDataModel. The channels map, model and retrievedCount are shared state
 * that clearModel resets together. onAttach must run before onDetach or openSendMessageFragment,
 * and setEmptyListViewHolder must run before updateEmptyView.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.VisibilityRequirements;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceUtilities;
import com.pelnenix.bearing.client.eventguide.messaging.SendMessageAction;
import com.pelnenix.bearing.client.eventguide.messaging.ServiceClientMessage;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MyMessagesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Instrumented
public class MyMessagesViewModel {
    private static final String TAG = MyMessagesViewModel.class.getSimpleName();

    /**
     * Created in onAttach and used by every later service call; setupInbox tolerates it being null
     * before then.
     */
    private MessagingServiceConnection conn;
    /**
     * Channel objects keyed by channel name, filled by handleFetchHistory so the background task
     * in addHistory can look up a display name for each history.
     */
    private Map<String, MessagingChannel> channels = new HashMap<>();
    private SendMessageAction sendMessage;
    private EmptyListViewHolder emptyListViewHolder;
    MyMessagesRecyclerAdapter adapter = new MyMessagesRecyclerAdapter(this);
    /**
     * Accumulates every history appended in onPostExecute and is handed whole to the adapter each
     * time.
     */
    final MyMessagesDataModel model = new MyMessagesDataModel();
    /**
     * Number of histories counted since the last clearModel; when it reaches the total channel
     * count reported by the service, loading ends.
     */
    int retrievedCount;
    MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback;

    public MyMessagesViewModel(MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback)
    {
        this.myMessagesCallback = myMessagesCallback;
    }

    public MyMessagesRecyclerAdapter getAdapter()
    {
        return adapter;
    }

    public void onAttach(Context context)
    {
        // Create the connection to the messaging service.
        conn = new MessagingServiceConnection(() ->
        {
            // When service is connected, listen for  and handle messages and register client.
            conn.setListener(new InboxListener());
            conn.registerClient();
        });

        sendMessage = new SendMessageAction();

        // Connect to the messaging service.
        Intent intent = new Intent(context, MessagingService.class);
        // Passes the selected event oid to the service along with the bind.
        intent.putExtra("event_oid", Event.getSelectedEventOid());
        // BIND_AUTO_CREATE starts the service if needed; if binding fails only a warning is
        // logged, the connection callback does not fire, and no histories arrive.
        if (!context.bindService(intent, conn,  Context.BIND_AUTO_CREATE)){
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    public void onDetach(FragmentActivity activity)
    {
        // Tell the messaging service to unregister this client, then unbind.
        conn.unregisterClient();
        activity.unbindService(conn);
        sendMessage.cancel();
    }


    public EmptyListViewHolder getEmptyListViewHolder()
    {
        return emptyListViewHolder;
    }

    public void setEmptyListViewHolder(View emptyListView)
    {
        emptyListViewHolder = new EmptyListViewHolder(emptyListView);
    }

    public boolean isPageEmpty()
    {
        return adapter == null || adapter.getItemCount() == 0;
    }

    public void onAddReceivers()
    {
        String eventOid = Event.getSelectedEventOid();
        // Without a selected event there is nothing to compose for, so nothing is shown.
        if(eventOid == null || TextUtils.isEmpty(eventOid))
        {
            return;
        }
        User user = User.getInstance();
        // Check to see if the user is not blocked from the event before launching the view
        if(user.isBlockedFromEvent(eventOid))
        {
            // A blocked user gets the restricted-access dialog instead, and it is shown only while
            // the host activity is still present.
            DialogFragment accessDialog = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build();
            if(accessDialog != null && myMessagesCallback.getActivity() != null)
            {
                accessDialog.show(myMessagesCallback.getActivity().getSupportFragmentManager(), "alertDialog");
            }
            return;
        }

        // Check attendee visibility before composing a message.
        VisibilityRequirements.handleCheckAttendeeVisibility(eventOid, "com.pelnenix.visibilityComposeMessage", null);
    }

    public void updateEmptyView()
    {
        // Requires setEmptyListViewHolder to have been called; the icon is shared by both states,
        // and the rest of the view depends on sign-in.
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_messages);
        if(AuthenticationHelper.isAuthenticated())
        {
            setupAuthenticatedEmptyList();
        }
        else
        {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList()
    {
        Context context = ApplicationDelegate.getContext();

        emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_messages_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);

        // With group messaging the empty state offers a button that starts the same compose flow
        // as onAddReceivers; without it the button is hidden and only the body text shows.
        if(Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING))
        {
            emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_group_empty_set_body));
            emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.my_messages_empty_set_button));
            emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
            emptyListViewHolder.setActionButtonOnClickListener(getMessageOnClickListener());
        }
        else
        {
            emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_empty_set_body));
            emptyListViewHolder.actionButton.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener getMessageOnClickListener()
    {
        return (v) -> onAddReceivers();
    }

    private void setupNotAuthenticatedEmptyList()
    {
        Context context = ApplicationDelegate.getContext();

        // Signed-out users see no title, a log-in prompt, and a button wired to the fragment
        // callback's login.
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_messages_log_in_prompt));
        emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.universal_login_action));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener()
    {
        return (v) -> myMessagesCallback.login();
    }

    public void setupInbox()
    {
        // Clear inbox
        clearModel();

        // Request message history from server via messaging service.
        if(!AuthenticationHelper.isAuthenticated() || !NetworkAvailabilityCheck.isNetworkAvailable())
        {
            // Without sign-in or network no request is made: the spinner stops and the empty view
            // is shown at once over the already cleared list.
            myMessagesCallback.setLoading(false);
            updateEmptyView();
            return;
        }
        // If the service is not yet connected, the onAttach callback registers once it is; if it
        // is connected, a fresh listener and a new registration restart the fetch chain through
        // handleRegisterSuccess.
        if(null != conn && conn.isConnected())
        {
            conn.setListener(new InboxListener());
            conn.registerClient();
        }
    }

    /**
     * Helper method to clear the adapter.
     */
    private void clearModel()
    {
        // retrievedCount must reset with the data, or the loading-complete check in addHistory
        // would count histories from an earlier load.
        channels.clear();
        model.clearData();
        retrievedCount = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds message histories to the adapter in the background.
     * @param totalChannelCount total channels expected to be added.
     * @param messageHistories histories to add.
     */
    private void addHistory(int totalChannelCount, MessageHistory... messageHistories)
    {
        // Histories arriving while the fragment is hidden are dropped, not queued.
        if (!myMessagesCallback.isFragmentVisible()) {
            return;
        }

        // Captured per call, so each task compares the shared retrievedCount against the total
        // from its own message.
        final int numToRetrieve = totalChannelCount;
        AsyncTask<MessageHistory, Integer, List<MessageHistory>> task = new AsyncTask<MessageHistory, Integer, List<MessageHistory>>()
        {
            @Override
            protected List<MessageHistory> doInBackground(MessageHistory... params)
            {
                // All params are returned in order whether or not a name was found; a history
                // keeps an empty display name when its channel is not in the map.
                List<MessageHistory> histories = new ArrayList<>();
                Collections.addAll(histories, params);
                for (MessageHistory history : params)
                {
                    // Called once per history, so onProgressUpdate counts histories, not tasks;
                    // handleFetchHistory passes one history per call.
                    publishProgress();
                    // Fetch the display name for each channel and cache the result for later use.
                    if(!TextUtils.isEmpty(history.getDisplayName()))
                    {
                        continue;
                    }
                    if (channels.containsKey(history.getChannel()))
                    {
                        MessagingChannel channel = channels.get(history.getChannel());
                        history.setDisplayName(MessagingServiceUtilities.getChannelDisplayName(channel));
                    }
                }
                return histories;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (!myMessagesCallback.isFragmentVisible()) {
                    return;
                }
                super.onProgressUpdate(values);
                retrievedCount++;
                // Example: totalChannels 3 gives three handleFetchHistory calls, and the third
                // increment brings retrievedCount to 3, which ends loading; progress reported
                // while the fragment is hidden is not counted.
                if (retrievedCount == numToRetrieve) {
                    myMessagesCallback.setLoading(false);
                    updateEmptyView();
                }
            }

            @Override
            protected void onPostExecute(List<MessageHistory> histories) {
                if (!myMessagesCallback.isFragmentVisible()) {
                    return;
                }
                super.onPostExecute(histories);
                // Appends rather than replaces, so rows from each channel accumulate until
                // clearModel; the adapter is given the whole model each time.
                model.appendData(histories);
                adapter.setData(model);
                adapter.notifyDataSetChanged();
            }
        };
        // Runs the task through AsyncTaskInstrumentation with the histories as its params.
        AsyncTaskInstrumentation.execute(task, messageHistories);
    }


    public void logMyMessagesMetrics(String viewTitle, Bundle trackedBundle)
    {
        TrackedParameterMap launchPageMap = new TrackedParameterMap();
        launchPageMap.put(TrackedParameterType.VIEW_TITLE, viewTitle);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, trackedBundle, launchPageMap);
    }

    public void openSendMessageFragment(List<String> channelNames)
    {
        // Requires onAttach to have created sendMessage; the channel names are copied into a
        // String array of the same length.
        sendMessage.startMessage(myMessagesCallback.getActivity(), channelNames.toArray(new String[0]));
    }

    @Instrumented
    class InboxListener implements MessagingServiceConnection.MessagingListener
    {
        private InboxListener()
        {
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg)
        {
            // Registration success triggers the history request, and each resulting history
            // arrives in handleFetchHistory.
            conn.fetchLastMessageHistories();
        }

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, Message msg)
        {
            // Not handled.
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn)
        {
            // Loading ends here only for users not on the attendee list; for the rest the spinner
            // stays until histories arrive.
            if(!NavigationAccessController.isUserOnAttendeeList())
            {
                myMessagesCallback.setLoading(false);
                updateEmptyView();
            }
        }

        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, Message msg)
        {
            if (!myMessagesCallback.isFragmentVisible()) {
                return;
            }
            if (success)
            {
                // A successful reply without a HistoryMessage stops loading and shows the empty
                // view.
                if (msg.obj instanceof HistoryMessage)
                {
                    HistoryMessage historyMessage = (HistoryMessage) msg.obj;

                    // Only show two way messages (filter type 2)
                    if(2 != historyMessage.filterType)
                    {
                        return;
                    }

                    MessageHistory history = historyMessage.history;
                    // The channel is cached before addHistory so the background lookup for this
                    // history can find it.
                    channels.put(history.getChannel(), historyMessage.messageChannel);
                    addHistory(historyMessage.totalChannels, history);
                }
                else
                {
                    myMessagesCallback.setLoading(false);
                    updateEmptyView();
                }
            }
            else
            {
                // On failure the message data may carry a cursor name and a list of histories;
                // when both are present, getChannelMessages is called for them off the main
                // thread, otherwise nothing happens and loading continues.
                AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        Bundle data = msg.getData();
                        String cursorName = data.getString(ServiceClientMessage.DATA_CURRENT_CURSOR_NAME);
                        ArrayList<MessageHistory> histories = data.getParcelableArrayList(ServiceClientMessage.DATA_HISTORIES);

                        if (cursorName == null || histories == null)
                        {
                            return null;
                        }

                        conn.getChannelMessages(cursorName, histories.toArray(new MessageHistory[histories.size()]));
                        return null;
                    }
                }, new Void[0]);
            }
        }
    }
}
