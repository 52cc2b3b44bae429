package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that keeps the connection to the real-time message network (PubNub) for the
 * selected event and serves the messaging screens through a Messenger.
 * <p>
 * Requests (what): 100 send (obj model Message), 101 history (obj FilterMessage), 102 register
 * client, 103 unregister, 104 subscribe (obj channel), 109 unsubscribe, 110 conversation opened
 * (obj channel), 111 conversation closed, 112 last message of every channel, 114 reset pending
 * count (obj channel). Replies: 105 history (obj HistoryMessage, or null when there are no
 * conversations), 106 history failed (obj channel), 107 message received (obj model Message),
 * 108 registered, 113 message network not ready.
 * <p>
 * The channel list and keys come from the app server (MessagingAPI.getSubscriptions). A message
 * arriving for a conversation that is not open counts as pending and posts the inbox notification
 * (id 9999).
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 9999;
    private static final String NOTIFICATION_CHANNEL_ID = "messaging";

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
    private final Map<String, MessagingChannel> channels = Collections.synchronizedMap(new HashMap<>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile State state = State.IDLE;
    private PubNub pubnub;
    private SubPnCallback subscribeCallback;
    private String targetedChannel;
    private String eventOid;
    private String openChannel;

    // Service ///////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String requestedEvent = intent == null ? null : intent.getStringExtra("event_oid");
        if (requestedEvent != null && !requestedEvent.equals(eventOid)) {
            // another event: start over with its channels
            disconnect();
            eventOid = requestedEvent;
        }
        connect();
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        clients.clear();
        return false;
    }

    @Override
    public void onDestroy() {
        disconnect();
        executor.shutdownNow();
        super.onDestroy();
    }

    // Connection ////////////////////////////////////////////////////////////////////////////////

    private void connect() {
        if (state == State.CONNECTING || state == State.READY) {
            return;
        }
        state = State.CONNECTING;
        executor.execute(() -> {
            MessagingSubscriptions subscriptions = null;
            try {
                subscriptions = getMessagingAPI().getSubscriptions();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "connect", "Unable to read messaging subscriptions", e);
            }
            final MessagingSubscriptions result = subscriptions;
            mainHandler.post(() -> onSubscriptionsLoaded(result));
        });
    }

    private void onSubscriptionsLoaded(@Nullable MessagingSubscriptions subscriptions) {
        MessagingCredentials credentials = subscriptions == null ? null : subscriptions.getCredentials();
        if (credentials == null || !credentials.isValid()) {
            CCLogger.warn(TAG, "onSubscriptionsLoaded", "Messaging is not available - no credentials.");
            state = State.FAILED;
            if (subscriptions != null) {
                setSubscriptions(subscriptions);
            }
            for (Messenger client : waitingClients) {
                reply(client, Message.obtain(null, 113));
            }
            waitingClients.clear();
            return;
        }

        setSubscriptions(subscriptions);

        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(credentials.getSubscribeKey());
        configuration.setPublishKey(credentials.getPublishKey());
        if (credentials.getAuthKey() != null) {
            configuration.setAuthKey(credentials.getAuthKey());
        }
        String uuid = credentials.getUuid() != null ? credentials.getUuid() : User.getInstance().getOid();
        if (uuid != null) {
            configuration.setUuid(uuid);
        }
        if (credentials.getOrigin() != null) {
            configuration.setOrigin(credentials.getOrigin());
        }
        configuration.setSecure(credentials.isSecure());

        try {
            pubnub = new PubNub(configuration);
            subscribeCallback = new SubPnCallback(receiver, messenger);
            pubnub.addListener(subscribeCallback);
            List<String> names = new ArrayList<>(channels.keySet());
            if (!TextUtils.isEmpty(targetedChannel)) {
                names.add(targetedChannel);
            }
            if (!names.isEmpty()) {
                pubnub.subscribe().channels(names).execute();
            }
            state = State.READY;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "onSubscriptionsLoaded", "Unable to start the message network client", e);
            state = State.FAILED;
        }

        for (Messenger client : waitingClients) {
            reply(client, Message.obtain(null, state == State.READY ? 108 : 113));
        }
        waitingClients.clear();
    }

    private void disconnect() {
        if (pubnub != null) {
            try {
                if (subscribeCallback != null) {
                    pubnub.removeListener(subscribeCallback);
                }
                pubnub.unsubscribeAll();
                pubnub.destroy();
            } catch (RuntimeException e) {
                CCLogger.warn(TAG, "disconnect", "Error while closing the message network client: " + e.getMessage());
            }
        }
        pubnub = null;
        subscribeCallback = null;
        channels.clear();
        targetedChannel = null;
        state = State.IDLE;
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
                }
                return true;
            case 104:
                if (msg.obj instanceof String && pubnub != null) {
                    pubnub.subscribe().channels(Collections.singletonList((String) msg.obj)).execute();
                }
                return true;
            case 109:
                if (msg.obj instanceof String && pubnub != null) {
                    pubnub.unsubscribe().channels(Collections.singletonList((String) msg.obj)).execute();
                }
                return true;
            case 110:
                openChannel = msg.obj instanceof String ? (String) msg.obj : null;
                PendingNotificationsCount.reset(openChannel);
                return true;
            case 111:
                openChannel = null;
                return true;
            case 112:
                fetchLastMessages(msg.replyTo);
                return true;
            case 114:
                if (msg.obj instanceof String) {
                    PendingNotificationsCount.reset((String) msg.obj);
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
        if (!clients.contains(client)) {
            clients.add(client);
        }
        switch (state) {
            case READY:
                reply(client, Message.obtain(null, 108));
                break;
            case FAILED:
                reply(client, Message.obtain(null, 113));
                // try again for the next client
                state = State.IDLE;
                connect();
                break;
            default:
                waitingClients.add(client);
                connect();
                break;
        }
    }

    private void publish(@NonNull com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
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
        // the pending filter reads the local file: do it off the main thread
        executor.execute(() -> {
            PubNub current = pubnub;
            if (current == null) {
                mainHandler.post(failed);
                return;
            }
            filter.apply(current.history()).async((PNHistoryResult result, com.pubnub.api.models.consumer.PNStatus status) -> {
                if ((status != null && status.isError()) || result == null) {
                    mainHandler.post(failed);
                    return;
                }
                MessageHistory history = new MessageHistory(channelName, MessageHistory.pnHistoryToString(result));
                HistoryMessage historyMessage = new HistoryMessage(history, filterType, messagingChannel, totalChannels);
                mainHandler.post(() -> reply(client, Message.obtain(null, 105, historyMessage)));
            });
        });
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

    // IOnMessageReceived ////////////////////////////////////////////////////////////////////////

    private final IOnMessageReceived receiver = new IOnMessageReceived() {
        @Override
        public void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel) {
            MessagingService.this.onMessageReceived(message, channel);
        }

        @Override
        public void setSubscriptions(MessagingSubscriptions subscriptions) {
            MessagingService.this.setSubscriptions(subscriptions);
        }

        @Override
        public void onNewChannelToSubscribe(String channel) {
            MessagingService.this.onNewChannelToSubscribe(channel);
        }
    };

    void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel) {
        mainHandler.post(() -> {
            if (channel != null && !channels.containsKey(channel)) {
                channels.put(channel, bareChannel(channel));
            }
            boolean fromMe;
            try {
                fromMe = message.getSenderOid().equals(User.getInstance().getOid());
            } catch (JSONException e) {
                fromMe = false;
            }
            if (!fromMe && (openChannel == null || !openChannel.equals(channel))) {
                PendingNotificationsCount.increment(channel);
                showNotification(message);
            }
            for (Messenger client : clients) {
                reply(client, Message.obtain(null, 107, message));
            }
        });
    }

    void setSubscriptions(MessagingSubscriptions subscriptions) {
        if (subscriptions == null) {
            return;
        }
        channels.putAll(subscriptions.getChannels());
        if (!TextUtils.isEmpty(subscriptions.getTargetedChannel())) {
            targetedChannel = subscriptions.getTargetedChannel();
        }
    }

    void onNewChannelToSubscribe(String channel) {
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(channel)) {
                return;
            }
            if (!channels.containsKey(channel)) {
                channels.put(channel, bareChannel(channel));
            }
            if (pubnub != null) {
                pubnub.subscribe().channels(Collections.singletonList(channel)).execute();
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
