package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the conversation with the given people: asks the messaging server for their channel
 * (created when new), then starts {@code nx://sendMessage} with the extraData bundle
 * {messaging_channel, messaging_users, messaging_blocking, messaging_blocked} for result 901.
 * The lookup runs in the background; {@link #cancel()} drops a pending one.
 */
public class SendMessageAction {

    private static final String TAG = SendMessageAction.class.getSimpleName();
    public static final int REQUEST_CODE = 901;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    public SendMessageAction() {
    }

    public void startMessage(@Nullable FragmentActivity activity, String... messagingIds) {
        if (activity == null || messagingIds == null || messagingIds.length == 0) {
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Toast.makeText(activity, R.string.messaging_errors_device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> recipients = new ArrayList<>(Arrays.asList(messagingIds));
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(activity);
        final int request = ++generation;
        executor.execute(() -> {
            MessagingChannel channel = null;
            try {
                channel = MessagingApiFactory.createMessagingAPI().requestChannel(recipients);
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "startMessage", "Unable to request channel", e);
            }
            final MessagingChannel result = channel;
            mainHandler.post(() -> {
                FragmentActivity current = activityRef.get();
                if (request != generation || current == null || current.isFinishing()) {
                    return;
                }
                if (result == null) {
                    Toast.makeText(current, R.string.messaging_errors_request_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                open(current, result, recipients);
            });
        });
    }

    private static void open(@NonNull FragmentActivity activity, @NonNull MessagingChannel channel, @NonNull List<String> recipients) {
        Bundle extraData = new Bundle();
        extraData.putString("messaging_channel", channel.getName());
        extraData.putStringArray("messaging_users", recipients.toArray(new String[0]));
        if (recipients.size() == 1) {
            MessagingUser me = channel.getUser(User.getInstance().getOid());
            MessagingUser other = channel.getUser(recipients.get(0));
            extraData.putBoolean("messaging_blocking", me != null && me.getStatus() == MessagingUser.Status.BLOCKING);
            extraData.putBoolean("messaging_blocked", other != null
                    && (other.getStatus() == MessagingUser.Status.BLOCKING || other.getStatus() == MessagingUser.Status.DISABLED));
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, "nx://sendMessage");
        if (intent == null) {
            return;
        }
        intent.putExtra("com.pelnenix.extraData", extraData);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void cancel() {
        generation++;
    }
}
