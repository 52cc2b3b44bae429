package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.messaging.ServiceClientMessage;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil;
import com.pelnenix.bearing.client.global.service.HostProvider;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.global.service.StaticHostProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNReconnectionPolicy;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that keeps the connection to the real-time message network (PubNub) for the
 * selected event and the signed-in user, and serves the messaging screens through a Messenger.
 * <p>
 * Requests (what): 100 send (obj model Message; one sent while connecting goes out once connected), 101 history (obj FilterMessage), 102 register
 * client, 103 unregister, 104 subscribe (obj channel), 109 unsubscribe, 110 conversation opened
 * (obj channel), 111 conversation closed, 112 last message of every channel, 114 reset pending
 * count (obj channel). Replies: 105 history (obj HistoryMessage, or null when there are no
 * conversations), 106 history failed (obj channel), 107 message received (obj model Message),
 * 108 registered, 113 message network not ready.
 * <p>
 * Nothing is asked of the network until a client registers: then the channel list and keys come
 * from the app server (MessagingAPI.getSubscriptions), the network's origin from the app's host
 * table ("&lt;chat&gt;"), and the messages that came while the app was not listening (newer than
 * the history stored on the device) are counted as pending before the clients hear 108. When the
 * server cannot be reached the service tries again every {@link #RETRY_MS} while a client waits.
 * A message arriving for a conversation that is not open counts as pending, posts the inbox
 * notification (id 9999) and is broadcast as "com.pelnenix.unreadMessages"; clients that asked
 * for the last messages (the inbox) also get the conversation's new last message (105, type 2).
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 9999;
    public static final String ACTION_UNREAD_MESSAGES = "com.pelnenix.unreadMessages";
    private static final String NOTIFICATION_CHANNEL_ID = "messaging";
    /** Wait before connecting again after the messaging server failed, while a client waits. */
    static final long RETRY_MS = 3000;

    /**
     * What the service tells about messages and channels while it is connected.
     */
    public interface IOnMessageReceived {
        void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel);

        void setSubscriptions(MessagingSubscriptions subscriptions);

        void onNewChannelToSubscribe(String channel);
    }

    private enum State { IDLE, CONNECTING, READY, FAILED }

    private final Handler mainHandler = new Handler(Looper.getMainLooper(), this::handleRequest);
    private final Messenger messenger = new Messenger(mainHandler);
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    private final List<Messenger> waitingClients = new ArrayList<>();
    /** Clients that asked for every conversation's last message (112): they hear of new ones. */
    private final Set<Messenger> inboxClients = new HashSet<>();
    private final Map<String, MessagingChannel> channels = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable retry = this::retryConnect;
    /** Messages sent while the connection is being made: published once it is ready. */
    private final List<com.pelnenix.bearing.client.eventguide.messaging.model.Message> outbox = new ArrayList<>();

    private volatile State state = State.IDLE;
    /** Increased by every (dis)connect so that answers of an older connection are dropped. */
    private volatile int connection;
    private PubNub pubnub;
    private SubPnCallback subscribeCallback;
    /** False after the subscribe loop stopped on an error (until it runs again). */
    private volatile boolean listening;
    private String targetedChannel;
    /** The event asked for in the bind intent; the selected event when none was. */
    private String boundEventOid;
    private String eventOid;
    private String userOid;
    private String openChannel;

    // Service ///////////////////////////////////////////////////////////////////////////////////

    /** A user who logs out (or another who logs in) no longer gets the last one's messages. */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state != State.IDLE && !Objects.equals(userOid, User.getInstance().getOid())) {
                disconnect();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String requestedEvent = intent == null ? null : intent.getStringExtra("event_oid");
        if (!TextUtils.isEmpty(requestedEvent)) {
            boundEventOid = requestedEvent;
        }
        // connects when a client registers
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        clients.clear();
        inboxClients.clear();
        waitingClients.clear();
        mainHandler.removeCallbacks(retry);
        return false;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
        disconnect();
        executor.shutdownNow();
        super.onDestroy();
    }

    // Connection ////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private String currentEventOid() {
        String selected = Event.getSelectedEventOid();
        return TextUtils.isEmpty(selected) ? boundEventOid : selected;
    }

    private void connect() {
        if (state == State.CONNECTING || state == State.READY) {
            return;
        }
        state = State.CONNECTING;
        mainHandler.removeCallbacks(retry);
        final int attempt = ++connection;
        eventOid = currentEventOid();
        userOid = User.getInstance().getOid();
        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(userOid)) {
            // not signed in, or no event: nothing to connect to
            onConnectFailed(attempt, false);
            return;
        }
        executor.execute(() -> {
            MessagingSubscriptions subscriptions = null;
            try {
                subscriptions = getMessagingAPI().getSubscriptions();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "connect", "Unable to read messaging subscriptions", e);
            }
            MessagingCredentials credentials = subscriptions == null ? null : subscriptions.getCredentials();
            if (credentials == null || !credentials.isValid()) {
                CCLogger.warn(TAG, "connect", "Messaging is not available - no credentials.");
                mainHandler.post(() -> onConnectFailed(attempt, true));
                return;
            }
            PNConfiguration configuration = new PNConfiguration();
            configuration.setSubscribeKey(credentials.getSubscribeKey());
            configuration.setPublishKey(credentials.getPublishKey());
            if (credentials.getAuthKey() != null) {
                configuration.setAuthKey(credentials.getAuthKey());
            }
            configuration.setUuid(credentials.getUuid() != null ? credentials.getUuid() : userOid);
            // a lost connection is taken up again once the network answers
            configuration.setReconnectionPolicy(PNReconnectionPolicy.LINEAR);
            pointAtMessageNetwork(configuration);

            PubNub client;
            try {
                client = new PubNub(configuration);
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "connect", "Unable to start the message network client", e);
                mainHandler.post(() -> onConnectFailed(attempt, true));
                return;
            }
            Map<String, Integer> pending = countPending(client, subscriptions.getChannels());
            final MessagingSubscriptions result = subscriptions;
            mainHandler.post(() -> onConnected(attempt, client, result, pending));
        });
    }

    /**
     * The message network is reached at the app's "&lt;chat&gt;" host, read from the host table of
     * the current data center like every other host.
     */
    private static void pointAtMessageNetwork(@NonNull PNConfiguration configuration) {
        HostProvider provider = HostProviderManager.getProvider();
        String chat = provider == null ? null : provider.substituteHost("<chat>");
        if (chat == null || chat.contains("<")) {
            chat = new StaticHostProvider().substituteHost("<chat>");
        }
        Uri uri = Uri.parse(chat);
        if (uri.getHost() == null) {
            return;
        }
        configuration.setSecure("https".equalsIgnoreCase(uri.getScheme()));
        configuration.setOrigin(uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
    }

    /**
     * For each channel, the messages from others that are newer than the history stored on the
     * device (the pending filter) and not in it. Runs on the executor.
     */
    @NonNull
    private Map<String, Integer> countPending(@NonNull PubNub client, @NonNull Map<String, MessagingChannel> all) {
        Map<String, Integer> pending = new HashMap<>();
        for (MessagingChannel channel : all.values()) {
            MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType(channel, 1);
            if (filter == null) {
                continue;
            }
            try {
                PNHistoryResult result = filter.apply(client.history()).sync();
                MessageHistory newer = new MessageHistory(channel.getName(), MessageHistory.pnHistoryToString(result));
                MessageHistory local = new MessageHistory(channel.getName());
                boolean stored = local.read() && local.isValid();
                int count = 0;
                for (com.pelnenix.bearing.client.eventguide.messaging.model.Message message : newer.getMessages()) {
                    if (message.getType() == com.pelnenix.bearing.client.eventguide.messaging.model.Message.Type.RECEIVED
                            && (!stored || !local.contains(message))) {
                        count++;
                    }
                }
                pending.put(channel.getName(), count);
            } catch (Exception e) {
                CCLogger.warn(TAG, "countPending", "Unable to count pending messages of " + channel.getName() + ": " + e.getMessage());
            }
        }
        return pending;
    }

    private void onConnected(int attempt, @NonNull PubNub client, @NonNull MessagingSubscriptions subscriptions, @NonNull Map<String, Integer> pending) {
        if (attempt != connection) {
            client.destroy();
            return;
        }
        pubnub = client;
        listening = true;
        subscribeCallback = new SubPnCallback(receiver, messenger);
        pubnub.addListener(subscribeCallback);
        pubnub.addListener(connectionListener);
        setSubscriptions(subscriptions);

        boolean changed = false;
        for (Map.Entry<String, Integer> entry : pending.entrySet()) {
            if (!entry.getKey().equals(openChannel) && PendingNotificationsCount.getCount(entry.getKey()) != entry.getValue()) {
                PendingNotificationsCount.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            broadcastUnread();
        }

        state = State.READY;
        for (Messenger client2 : waitingClients) {
            reply(client2, Message.obtain(null, 108));
        }
        waitingClients.clear();
        List<com.pelnenix.bearing.client.eventguide.messaging.model.Message> queued = new ArrayList<>(outbox);
        outbox.clear();
        for (com.pelnenix.bearing.client.eventguide.messaging.model.Message message : queued) {
            publish(message);
        }
    }

    private void onConnectFailed(int attempt, boolean tryAgain) {
        if (attempt != connection) {
            return;
        }
        state = State.FAILED;
        if (!outbox.isEmpty()) {
            CCLogger.warn(TAG, "onConnectFailed", "Message network not reached - " + outbox.size() + " message(s) not sent.");
            outbox.clear();
        }
        for (Messenger client : waitingClients) {
            reply(client, Message.obtain(null, 113));
        }
        if (tryAgain && !waitingClients.isEmpty()) {
            mainHandler.postDelayed(retry, RETRY_MS);
        } else {
            waitingClients.clear();
        }
    }

    private void retryConnect() {
        if (state == State.FAILED && !waitingClients.isEmpty()) {
            state = State.IDLE;
            connect();
        }
    }

    private void disconnect() {
        connection++;
        mainHandler.removeCallbacks(retry);
        PubNub client = pubnub;
        if (client != null) {
            try {
                if (subscribeCallback != null) {
                    client.removeListener(subscribeCallback);
                }
                client.removeListener(connectionListener);
                client.unsubscribeAll();
            } catch (RuntimeException e) {
                CCLogger.warn(TAG, "disconnect", "Error while closing the message network client: " + e.getMessage());
            }
            // destroying waits for the network threads: not on the main thread
            new Thread(client::destroy, "messaging-disconnect").start();
        }
        pubnub = null;
        subscribeCallback = null;
        channels.clear();
        subscribed.clear();
        targetedChannel = null;
        outbox.clear();
        state = State.IDLE;
    }

    /** Tells whether the subscribe loop stopped on an error, so that the next client starts it again. */
    private final SubscribeCallback connectionListener = new SubscribeCallback() {
        @Override
        public void status(@NonNull PubNub pubnub, @NonNull PNStatus status) {
            if (status.getCategory() == PNStatusCategory.PNConnectedCategory
                    || status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                listening = true;
            } else if (status.isError() && status.getOperation() == PNOperationType.PNSubscribeOperation
                    && status.getCategory() != PNStatusCategory.PNTimeoutCategory) {
                listening = false;
            }
        }

        @Override
        public void message(@NonNull PubNub pubnub, @NonNull PNMessageResult message) {
        }

        @Override
        public void presence(@NonNull PubNub pubnub, @NonNull PNPresenceEventResult presence) {
        }

        @Override
        public void signal(@NonNull PubNub pubnub, @NonNull PNSignalResult signal) {
        }

        @Override
        public void user(@NonNull PubNub pubnub, @NonNull PNUserResult user) {
        }

        @Override
        public void space(@NonNull PubNub pubnub, @NonNull PNSpaceResult space) {
        }

        @Override
        public void membership(@NonNull PubNub pubnub, @NonNull PNMembershipResult membership) {
        }

        @Override
        public void messageAction(@NonNull PubNub pubnub, @NonNull PNMessageActionResult messageAction) {
        }
    };

    private void subscribe(@NonNull List<String> names) {
        if (pubnub == null || names.isEmpty()) {
            return;
        }
        subscribed.addAll(names);
        pubnub.subscribe().channels(names).execute();
    }

    // Requests ////////////////////////////////////////////////////////////////////////////////

    private boolean handleRequest(@NonNull Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message) {
                    publish((com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj);
                }
                return true;
            case 101:
                if (msg.obj instanceof FilterMessage) {
                    FilterMessage filter = (FilterMessage) msg.obj;
                    requestHistory(msg.replyTo, filter.channel, filter.filterType, 1);
                }
                return true;
            case 102:
                register(msg.replyTo);
                return true;
            case 103:
                if (msg.replyTo != null) {
                    clients.remove(msg.replyTo);
                    waitingClients.remove(msg.replyTo);
                    inboxClients.remove(msg.replyTo);
                }
                return true;
            case 104:
                if (msg.obj instanceof String) {
                    subscribe(Collections.singletonList((String) msg.obj));
                }
                return true;
            case 109:
                if (msg.obj instanceof String && pubnub != null) {
                    subscribed.remove((String) msg.obj);
                    pubnub.unsubscribe().channels(Collections.singletonList((String) msg.obj)).execute();
                }
                return true;
            case 110:
                openChannel = msg.obj instanceof String ? (String) msg.obj : null;
                resetPending(openChannel);
                return true;
            case 111:
                openChannel = null;
                return true;
            case 112:
                if (msg.replyTo != null) {
                    inboxClients.add(msg.replyTo);
                }
                fetchLastMessages(msg.replyTo);
                return true;
            case 114:
                if (msg.obj instanceof String) {
                    resetPending((String) msg.obj);
                }
                return true;
            default:
                return false;
        }
    }

    private void register(@Nullable Messenger client) {
        if (client == null) {
            return;
        }
        if (state != State.IDLE && (!Objects.equals(userOid, User.getInstance().getOid())
                || !Objects.equals(eventOid, currentEventOid()))) {
            // another user or event since the last connection: start over with theirs
            disconnect();
        }
        if (!clients.contains(client)) {
            clients.add(client);
        }
        switch (state) {
            case READY:
                if (!listening && pubnub != null) {
                    // the subscribe loop stopped on an error: take it up again
                    pubnub.reconnect();
                }
                reply(client, Message.obtain(null, 108));
                break;
            case FAILED:
                state = State.IDLE;
                // fall through: try again, this client waits for the answer
            default:
                if (!waitingClients.contains(client)) {
                    waitingClients.add(client);
                }
                connect();
                break;
        }
    }

    private void publish(@NonNull com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        if (pubnub == null && state == State.CONNECTING && message.getChannel() != null) {
            // sent while the conversation connects: goes out once connected
            outbox.add(message);
            return;
        }
        if (pubnub == null || message.getChannel() == null) {
            CCLogger.warn(TAG, "publish", "Message network not ready - message not sent.");
            return;
        }
        try {
            pubnub.publish()
                    .channel(message.getChannel())
                    .message(JsonUtil.toMap(message))
                    .async((result, status) -> {
                        if (status != null && status.isError()) {
                            CCLogger.warn(TAG, "publish", "Message could not be published to " + message.getChannel());
                        }
                    });
        } catch (JSONException e) {
            CCLogger.error(TAG, "publish", "Unable to read message", e);
        }
    }

    /**
     * Reads a channel's history and answers 105 (or 106 on failure) to the client.
     */
    private void requestHistory(@Nullable Messenger client, @Nullable String channelName, int filterType, int totalChannels) {
        if (client == null || TextUtils.isEmpty(channelName)) {
            return;
        }
        MessagingChannel channel = channels.get(channelName);
        if (channel == null) {
            channel = bareChannel(channelName);
        }
        final MessagingChannel messagingChannel = channel;
        final int attempt = connection;
        final Runnable failed = () -> {
            if (filterType == 2) {
                // the inbox counts one answer per channel: an empty history keeps the count right
                HistoryMessage empty = new HistoryMessage(MessageHistory.emptyHistory(channelName), filterType, messagingChannel, totalChannels);
                reply(client, Message.obtain(null, 105, empty));
            } else {
                replyHistoryFailed(client, channelName);
            }
        };
        if (pubnub == null) {
            failed.run();
            return;
        }
        MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType(messagingChannel, filterType);
        if (filter == null) {
            failed.run();
            return;
        }
        final PubNub current = pubnub;
        // the pending filter reads the local file: do it off the main thread
        executor.execute(() -> filter.apply(current.history()).async((PNHistoryResult result, PNStatus status) -> {
            if ((status != null && status.isError()) || result == null) {
                mainHandler.post(failed);
                return;
            }
            MessageHistory history = new MessageHistory(channelName, MessageHistory.pnHistoryToString(result));
            HistoryMessage historyMessage = new HistoryMessage(history, filterType, messagingChannel, totalChannels);
            mainHandler.post(() -> {
                if (attempt == connection) {
                    reply(client, Message.obtain(null, 105, historyMessage));
                }
            });
        }));
    }

    private void fetchLastMessages(@Nullable Messenger client) {
        if (client == null) {
            return;
        }
        if (state != State.READY) {
            reply(client, Message.obtain(null, 113));
            return;
        }
        List<MessagingChannel> all = new ArrayList<>(channels.values());
        if (all.isEmpty()) {
            // no conversation: a reply without history ends the client's loading
            reply(client, Message.obtain(null, 105, null));
            return;
        }
        for (MessagingChannel channel : all) {
            requestHistory(client, channel.getName(), 2, all.size());
        }
    }

    private void replyHistoryFailed(@NonNull Messenger client, String channelName) {
        Message reply = Message.obtain(null, 106, channelName);
        Bundle data = new Bundle();
        data.putString(ServiceClientMessage.DATA_CURRENT_CURSOR_NAME, channelName);
        reply.setData(data);
        reply(client, reply);
    }

    private void reply(@NonNull Messenger client, @NonNull Message message) {
        try {
            client.send(message);
        } catch (RemoteException e) {
            clients.remove(client);
            inboxClients.remove(client);
        }
    }

    @NonNull
    private static MessagingChannel bareChannel(@NonNull String name) {
        try {
            return new MessagingChannel(new JSONObject().put("name", name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Pending counts ////////////////////////////////////////////////////////////////////////////

    private void resetPending(@Nullable String channel) {
        if (channel != null && PendingNotificationsCount.getCount(channel) > 0) {
            PendingNotificationsCount.reset(channel);
            broadcastUnread();
        }
    }

    private void broadcastUnread() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UNREAD_MESSAGES));
    }

    // IOnMessageReceived ////////////////////////////////////////////////////////////////////////

    private final IOnMessageReceived receiver = new IOnMessageReceived() {
        @Override
        public void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel) {
            MessagingService.this.onMessageReceived(message, channel);
        }

        @Override
        public void setSubscriptions(MessagingSubscriptions subscriptions) {
            mainHandler.post(() -> MessagingService.this.setSubscriptions(subscriptions));
        }

        @Override
        public void onNewChannelToSubscribe(String channel) {
            MessagingService.this.onNewChannelToSubscribe(channel);
        }
    };

    void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel) {
        final int attempt = connection;
        mainHandler.post(() -> {
            if (attempt != connection) {
                return;
            }
            if (channel != null && !channels.containsKey(channel)) {
                channels.put(channel, bareChannel(channel));
            }
            boolean fromMe = message.getType() == com.pelnenix.bearing.client.eventguide.messaging.model.Message.Type.SENT;
            if (!fromMe && (openChannel == null || !openChannel.equals(channel))) {
                PendingNotificationsCount.increment(channel);
                broadcastUnread();
                showNotification(message);
            }
            for (Messenger client : clients) {
                reply(client, Message.obtain(null, 107, message));
            }
            if (!inboxClients.isEmpty() && channel != null) {
                HistoryMessage last = new HistoryMessage(lastMessageHistory(channel, message), 2,
                        channels.get(channel), channels.size());
                for (Messenger client : new ArrayList<>(inboxClients)) {
                    reply(client, Message.obtain(null, 105, last));
                }
            }
        });
    }

    /** A history holding only the given message, as the last-message filter reads it. */
    @NonNull
    private static MessageHistory lastMessageHistory(@NonNull String channel,
                                                     @NonNull com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        long token;
        try {
            token = new MessageHistory.TimeToken(message.getSendDate()).convertFromSystemTime();
        } catch (JSONException e) {
            token = new MessageHistory.TimeToken(System.currentTimeMillis()).convertFromSystemTime();
        }
        JSONArray history = new JSONArray();
        history.put(new JSONArray().put(message));
        history.put(token);
        history.put(token);
        return new MessageHistory(channel, history.toString());
    }

    void setSubscriptions(MessagingSubscriptions subscriptions) {
        if (subscriptions == null) {
            return;
        }
        channels.putAll(subscriptions.getChannels());
        if (!TextUtils.isEmpty(subscriptions.getTargetedChannel())) {
            targetedChannel = subscriptions.getTargetedChannel();
        }
        List<String> names = new ArrayList<>();
        for (String name : channels.keySet()) {
            if (!subscribed.contains(name)) {
                names.add(name);
            }
        }
        if (!TextUtils.isEmpty(targetedChannel) && !subscribed.contains(targetedChannel)) {
            names.add(targetedChannel);
        }
        subscribe(names);
    }

    void onNewChannelToSubscribe(String channel) {
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(channel)) {
                return;
            }
            if (!channels.containsKey(channel)) {
                channels.put(channel, bareChannel(channel));
            }
            if (!subscribed.contains(channel)) {
                subscribe(Collections.singletonList(channel));
            }
        });
    }

    // Notification //////////////////////////////////////////////////////////////////////////////

    private void showNotification(com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.my_messages_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String text;
        try {
            text = message.getText();
        } catch (JSONException e) {
            text = "";
        }
        Intent intent = new Intent(this, EventGuideController.class)
                .putExtra("nx_url_to_open_next", "nx://inbox")
                .putExtra("eventOid", eventOid)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_messages)
                .setContentTitle(getString(R.string.my_messages_title))
                .setContentText(text)
                .setNumber(PendingNotificationsCount.aggregate())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The API the service reads its channels and keys from.
     */
    protected MessagingAPI getMessagingAPI() {
        return MessagingApiFactory.createMessagingAPI();
    }
}
