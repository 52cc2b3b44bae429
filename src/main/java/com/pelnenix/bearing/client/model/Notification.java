/*
 * A synced model for event notifications, with a state enum and a process-wide observer hook.
 * Notifications can be built from a push Bundle, which always gives an unread one. markAllAsRead
 * updates states directly in the event database and then notifies the list URI and the registered
 * observers. The observer hook is static, so any screen can follow read-state changes without
 * holding a notification.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification (push message) of the event, table notifications: message, nx_url (where it
 * leads), published_at and notification_state (READ / UNREAD). Observers are told when states
 * change.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    public enum NotificationState {
        READ,
        UNREAD,
        UNKNOWN;

        /**
         * Trims and upper-cases the value, so " read " maps to READ. Null, empty or unrecognised
         * values map to UNKNOWN instead of throwing.
         */
        @NonNull
        public static NotificationState fromString(@Nullable String value) {
            if (TextUtils.isEmpty(value)) {
                return UNKNOWN;
            }
            try {
                // Locale.US keeps the upper-casing independent of the device language.
                return NotificationState.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }

        /** Number of the active event's notifications in this state. */
        public int getCount() {
            // Counts rows whose stored state equals the enum name; the long count is cast to int.
            return (int) SyncObject.getCount(Notification.class, "notification_state = ?", name());
        }
    }

    /**
     * java.util.Observable only notifies observers after setChanged, so the override sets the flag
     * on every call. Observers run synchronously on the thread that calls notifyObservers.
     */
    private static final Observable STATE_OBSERVABLE = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    /**
     * Null is ignored because Observable.addObserver rejects null.
     */
    public static void registerStateChangeObserver(@Nullable Observer observer) {
        if (observer != null) {
            STATE_OBSERVABLE.addObserver(observer);
        }
    }

    public static void unregisterStateChangeObserver(@Nullable Observer observer) {
        if (observer != null) {
            STATE_OBSERVABLE.deleteObserver(observer);
        }
    }

    /**
     * Always sends a null argument; observers learn only that some state changed.
     */
    static void notifyStateChanged() {
        STATE_OBSERVABLE.notifyObservers(null);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("event_oid", String.class);
        map.put("message", String.class);
        map.put("nx_url", String.class);
        map.put("published_at", Date.class);
        map.put("notification_state", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * Marks every notification published up to the given time as read, then notifies the list
     * URI and the observers.
     */
    public static void markAllAsRead(@NonNull String lastPublishedAt, @Nullable Uri listUri) {
        ContentValues values = new ContentValues();
        values.put("notification_state", NotificationState.READ.name());
        // IFNULL makes rows with a null state count as not read. Without it, NULL != 'READ' would
        // be NULL and those rows would be skipped.
        int rows = StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, "notifications",
                values, "published_at <= ? AND IFNULL(notification_state, '') != ?",
                new String[]{lastPublishedAt, NotificationState.READ.name()});
        // When no row changed, neither the list nor the observers are notified.
        if (rows > 0) {
            // The content URI is notified only when one was given and an application context
            // exists.
            if (listUri != null && ApplicationDelegate.getContext() != null) {
                ApplicationDelegate.getContext().getContentResolver().notifyChange(listUri, null);
            }
            notifyStateChanged();
        }
    }

    /**
     * The notification of a push message: its extras (event_oid, nx_url or url, message,
     * published_at, oid), or the same keys in a JSON "payload" extra.
     */
    @NonNull
    public static Notification fromBundle(@NonNull Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        // Values from the JSON payload come first, and extras only fill keys the payload lacks.
        // For example, message in both the payload and an extra takes the payload's value. Invalid
        // payload JSON throws JSONException.
        String payload = bundle.getString("payload");
        if (!TextUtils.isEmpty(payload)) {
            json = new JSONObject(payload);
        }
        // Each other extra is stored as its toString() value; null values and the payload key
        // itself are skipped.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null && !"payload".equals(key) && !json.has(key)) {
                json.put(key, value.toString());
            }
        }
        Notification notification = new Notification();
        // Takes the oid from "oid", falling back to "notification_oid".
        notification.setOid(json.optString("oid", json.optString("notification_oid", null)));
        notification.put("event_oid", json.optString("event_oid", null));
        String nxUrl = json.optString("nx", json.optString("nx_url", null));   // the push data names it "nx"
        // If neither the nx key nor nx_url is present, url is used; when none exists the column is
        // null.
        notification.put("nx_url", nxUrl != null ? nxUrl : json.optString("url", null));
        notification.put("message", json.optString("message", null));
        // published_at is set only when the text parses to a date; otherwise the column stays
        // unset.
        String publishedAt = json.optString("published_at", null);
        if (publishedAt != null) {
            Date date = SyncDateHelper.getDate(publishedAt, null);
            if (date != null) {
                notification.putUTC("published_at", date);
            }
        }
        // A notification built from a push message always starts as unread.
        notification.put("notification_state", NotificationState.UNREAD.name());
        return notification;
    }

    public String getEventOid() {
        return getAsString("event_oid");
    }

    public String getNxUrl() {
        return getAsString("nx_url");
    }

    public String getMessage() {
        return getAsString("message");
    }

    public Date getPublishedAt() {
        return getAsUTCDate("published_at");
    }

    @NonNull
    public NotificationState getState() {
        // Never null: a missing or unrecognised stored state gives UNKNOWN.
        return NotificationState.fromString(getAsString("notification_state"));
    }
}
