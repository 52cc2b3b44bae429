/*
 * Turns the four download broadcasts of one type into calls on a delegate. Callers register the
 * receiver with getIntentFilter, whose actions are built by the same static helpers that onReceive
 * compares against. Senders must use those helpers for their actions to match, and a receiver of
 * type "event" never reacts to another type's broadcasts.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the local broadcasts of a download of one kind ({@code type}, e.g. "event") and hands them
 * to its delegate. Actions are {@code com.pelnenix.<type>.Download<Start|Update|Complete|Error>};
 * extras: {@code downloadJSONObject} (the item's JSON as a String), {@code progress} (int percent),
 * {@code exception} (Serializable Exception).
 */
public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = DownloadReceiver.class.getSimpleName();

    private final DownloadReceiverDelegate delegate;
    private final String type;

    public DownloadReceiver(@NonNull DownloadReceiverDelegate delegate, @NonNull String type) {
        this.delegate = delegate;
        this.type = type;
    }

    public static String getStartAction(String type) {
        return buildAction(type, "Start");
    }

    public static String getUpdateAction(String type) {
        return buildAction(type, "Update");
    }

    public static String getCompleteAction(String type) {
        return buildAction(type, "Complete");
    }

    public static String getErrorAction(String type) {
        return buildAction(type, "Error");
    }

    private static String buildAction(String type, String stage) {
        // For example, type "event" and stage "Complete" give
        // "com.pelnenix.event.DownloadComplete".
        return "com.pelnenix." + type + ".Download" + stage;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(getStartAction(type));
        filter.addAction(getUpdateAction(type));
        filter.addAction(getCompleteAction(type));
        filter.addAction(getErrorAction(type));
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action is ignored, as is any action not built for this receiver's
        // type.
        if (action == null) {
            return;
        }
        // Parsed before the action is checked; a missing or unreadable extra reaches the start,
        // update and complete callbacks as null.
        JSONObject json = parseJSON(intent.getStringExtra("downloadJSONObject"));
        if (action.equals(getStartAction(type))) {
            delegate.onDownloadStart(json);
        } else if (action.equals(getUpdateAction(type))) {
            // A missing progress extra is reported as 0.
            delegate.onDownloadUpdate(json, intent.getIntExtra("progress", 0));
        } else if (action.equals(getCompleteAction(type))) {
            delegate.onDownloadComplete(json);
        } else if (action.equals(getErrorAction(type))) {
            Exception exception = null;
            Object extra = intent.getSerializableExtra("exception");
            // An exception extra of any other type, or none at all, is replaced by a generic
            // Exception naming the action, so onDownloadError never receives null.
            if (extra instanceof Exception) {
                exception = (Exception) extra;
            }
            if (exception == null) {
                exception = new Exception("Download failed: " + action);
            }
            delegate.onDownloadError(exception);
        }
    }

    @Nullable
    private static JSONObject parseJSON(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "Unreadable download JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Receives the parsed broadcasts; the JSON arguments may be null when the extra was missing or
     * unreadable.
     */
    public interface DownloadReceiverDelegate {
        void onDownloadStart(JSONObject json);

        void onDownloadUpdate(JSONObject json, int progress);

        void onDownloadComplete(JSONObject json);

        void onDownloadError(Exception e);
    }
}
