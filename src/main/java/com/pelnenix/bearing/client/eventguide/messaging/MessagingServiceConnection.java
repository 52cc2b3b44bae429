package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

import org.json.JSONException;

/**
 * Client side of the bound messaging service: requests go out through serviceMessenger and replies
 * come back through directMessageHandler. A null serviceMessenger means not bound, and most sends
 * then become no-ops.
 */
@Instrumented
public class MessagingServiceConnection implements ServiceConnection {

    static final String TAG = MessagingServiceConnection.class.getSimpleName();
    private static final Boolean DEBUG = false; // for debugging in dev only

    private MessagingListener listener;
    private Messenger serviceMessenger; // Messenger to send messages to the service

    // Generic messenger handler for all (direct) messages coming from the service
    private Messenger directMessageHandler = new Messenger(new DirectMessageHandler());

    /**
     * Runs once, on the first connect only; it is cleared after use, so later reconnects do not
     * run it again.
     */
    private Runnable doAfterConnect;

    public MessagingServiceConnection(Runnable r) {
        this.doAfterConnect = r;
    }

    @Nullable
    protected MessagingListener getListener() {
        return this.listener;
    }

    public void setListener(@Nullable MessagingListener listener) {
        this.listener = listener;
    }

    /**
     * True between onServiceConnected and onServiceDisconnected, since only those two methods
     * assign serviceMessenger.
     */
    public boolean isConnected() {
        return serviceMessenger != null;
    }

    // ServiceConnection Implementation ////////////////////////////////////////////////////////////
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if(DEBUG) CCLogger.log(TAG, "onServiceConnected", "Bound to service = " + service);
        // Assigned before doAfterConnect runs, so a callback that sends requests already sees
        // isConnected() as true.
        serviceMessenger = new Messenger(service);

        if(doAfterConnect != null) {
            doAfterConnect.run();
        }
        // Cleared so a rebind of the same connection object does not repeat the one-time setup.
        doAfterConnect = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        if(DEBUG) CCLogger.log(TAG, "onServiceDisconnected", "Service disconnected.");
        // The listener is also dropped, so replies still arriving through directMessageHandler are
        // logged and ignored until setListener is called again.
        serviceMessenger = null;
        listener = null;
    }

    // Outgoing Messages  //////////////////////////////////////////////////////////////
    public void unregisterClient() {
        if(DEBUG) CCLogger.log(TAG, "unregisterClient", "Unregistering client with messaging service");

        try {
            Message msg = Message.obtain(null, 103); // unregister client
            // replyTo identifies this client to the service; an unregister sent with a different
            // Messenger would not match the registered one.
            msg.replyTo = directMessageHandler;
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClient", "Unable to send request " +
                    "to unregister client with service", e);
        }
    }

    public void registerClient() {
        if(DEBUG) CCLogger.log(TAG, "registerClient", "Registering client with messaging service");
        Message msg = Message.obtain(null, 102); // register client
        // The service answers a successful registration with what 108 on this Messenger, which
        // reaches handleRegisterSuccess.
        msg.replyTo = directMessageHandler;
        try {
            // When not bound, the request is dropped silently, unlike the subscribe methods, which
            // log a warning.
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClient", "Unable to send request " +
                    "to register client with service.", e);
        }
    }

    /**
     * Request to stop receiving pubnub messages for this session
     * @param channelName name of the channel recipient where we want to stop receiving pubnub messages from.
     */
    public void unsubscribeFromChannel(String channelName) {
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "unsubscribeFromChannel", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        // The channel name travels as Message.obj with no replyTo, so the service sends no direct
        // reply to this request.
        Message msg = Message.obtain(null, 109, channelName);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unsubscribeFromChannel", "Unable to send request to start receiving messages from service " +
                    "for channel = " + channelName);
        }
    }

    /**
     * Request to start receiving pubnub messages for this session
     * @param channelName name of the channel recipient where we want to start receiving pubnub messages from.
     */
    public void subscribeToChannel(String channelName) {
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "subscribeToChannel", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 104, channelName);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "subscribeToChannel", "Unable to send request to start receiving messages from service " + "for channel = " + channelName);
        }
    }

    /**
     * Send a message over the message service
     * @param from the id of the person sending the message
     * @param body the text of the message
     * @param type the type of message (direct or group)
     * @return whether the sending was successful
     */
    public boolean sendMessage(String from, String body, String type, List<String> to, String channel) {
        // Returns true even when the service is not bound and nothing was sent; false only when
        // building the message or sending it throws.
        try {
            com.pelnenix.bearing.client.eventguide.messaging.model.Message gm =
                    new com.pelnenix.bearing.client.eventguide.messaging.model.Message(from, body, type, to,
                            System.currentTimeMillis(), channel);
            Message msg = Message.obtain(null, 100, gm); // send message
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
                //send the CC carbon copy for all direct messages
                if(ApplicationSettings.isFeatureEnabled("compliance_one_to_one") &&
                        Event.getSelectedEvent().isComplianceFeatureEnabled(Event.ComplianceFeature.MESSAGING)) {
                    sendCarbonCopy(gm);
                }
            }
            return true;
        } catch (RemoteException | JSONException e) {
            CCLogger.error(TAG, "sendMessage", "Unable to send message = " + body, e);
            return false;
        }
    }

    /**
     * Sends a compliance carbon copy to CC.
     * @param message the message object to be sent.
     */
    public void sendCarbonCopy(final com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        // The REST post runs on the shared thread pool so network I/O stays off the caller's
        // thread. Its result is only logged on failure, and sendMessage does not wait for it.
        AsyncTaskInstrumentation.executeOnExecutor(
                new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... params) {
                boolean success = false;

                try {
                    // Any exception is caught and counted as failure, so a failed carbon copy
                    // never affects the result of sendMessage.
                    success = new MessagingRestClient().postMessageSocialStream(params[0]);
                } catch (Exception e) {
                    CCLogger.error(TAG, "sendCarbonCopy", "There was a problem trying to send a carbon copy to CC.", e);
                }

                return success;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    /**
     * Request the latest conversation histories
     */
    public void fetchLastMessageHistories() {
        if(DEBUG) CCLogger.verbose(TAG, "fetchLastMessageHistories: ", null);
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "fetchLastMessageHistories", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 112);
        // History replies arrive asynchronously as what 105 or 106 on directMessageHandler.
        msg.replyTo = directMessageHandler;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "fetchLastMessageHistories", e.getMessage());
        }
    }

    /**
     * Asks again for the last message of a channel whose history could not be read, and of the
     * channels of the given histories.
     * @param cursorName name of the channel the failed request was for
     * @param histories histories already received with that failure
     */
    public void getChannelMessages(String cursorName, MessageHistory[] histories) {
        java.util.Set<String> channels = new java.util.LinkedHashSet<>();
        if (cursorName != null) {
            channels.add(cursorName);
        }
        if (histories != null) {
            for (MessageHistory history : histories) {
                if (history != null && history.getChannel() != null) {
                    channels.add(history.getChannel());
                }
            }
        }
        for (String channel : channels) {
            FilterMessage filter = new FilterMessage();
            filter.channel = channel;
            filter.filterType = 2;
            requestHistory(filter);
        }
    }

    /**
     * Request MessageHistory for a particular conversation
     * @param request the FilterMessage with search params
     */
    public void requestHistory(@NonNull FilterMessage request) {
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "requestHistory", "Skipping request history - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 101, request);
        msg.replyTo = directMessageHandler;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "requestHistory", e.getMessage());
        }
    }

    /**
     * Signal that a particular conversation is opened
     * @param channel id of the conversation
     */
    public void directMessageOpen(String channel) {
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "directMessageOpen", "Skipping direct message open - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 110, channel);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "directMessageOpen", e.getMessage());
        }
    }

    /**
     * Signal that a particular conversation is closed
     */
    public void closeDirectMessage() {
        if (serviceMessenger == null) {
            CCLogger.warn(TAG, "closeDirectMessage", "Skipping close direct message - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 111);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "closeDirectMessage", e.getMessage());
        }
    }

    /**
     * Reset count for pending messages in a particular channel
     * @param channel name of the channel
     */
    public void resetPendingCountForChannel(String channel) {
        // Unlike the other requests, a missing service connection is not logged here.
        Message msg = Message.obtain(null, 114);
        msg.obj = channel;
        try {
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "resetPendingCountForChannel", "Unable to send request " + "to register client with service.", e);
        }
    }

    // Incoming Messages  //////////////////////////////////////////////////////////////
    class DirectMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if(DEBUG) CCLogger.log(TAG, "DirectMessageHandler.handleMessage", "msg = " + msg);

            // Read once per message, so a setListener call made during dispatch does not affect
            // this message.
            MessagingListener l = getListener();
            if (l != null) {

                switch (msg.what) {
                    case 105: // history ready
                        l.handleFetchHistory(true, MessagingServiceConnection.this, msg);
                        break;
                    case 106: // history failed
                        // Failure is still passed to the listener with success false, so the UI
                        // can leave its loading state.
                        CCLogger.error(TAG, "DirectMessageHandler.handleMessage", "Failed to retrieve history. msg = " + msg.obj);
                        l.handleFetchHistory(false, MessagingServiceConnection.this, msg);
                        break;
                    case 107: // message received
                        l.handleReceiveMessage(MessagingServiceConnection.this, msg);
                        break;
                    case 108: // client registered
                        l.handleRegisterSuccess(MessagingServiceConnection.this, msg);
                        break;
                    case 113: // pubnub not ready
                        l.handlePubnubNotReady(MessagingServiceConnection.this);
                        break;
                    default:
                        // Unknown codes fall through to the default Handler behavior, which
                        // ignores them.
                        super.handleMessage(msg);
                }
            }
            else {
                CCLogger.warn(TAG, "DirectMessageHandler.handleMessage", "received message but listener was null! msg=" + msg.what);
            }
        }
    }

    /**
     * Callbacks run on the handler's thread, and each one receives this connection so it can send
     * follow-up requests.
     */
    public interface MessagingListener {
        void handleFetchHistory(boolean success, MessagingServiceConnection serviceConnection, Message msg);

        void handleReceiveMessage(MessagingServiceConnection serviceConnection, Message msg);

        void handleRegisterSuccess(MessagingServiceConnection serviceConnection, Message msg);

        void handlePubnubNotReady(MessagingServiceConnection serviceConnection);
    }
}
