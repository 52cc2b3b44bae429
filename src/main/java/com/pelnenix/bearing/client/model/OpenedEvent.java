/*
 * Keeps the latest hub JSON for an event in the APP database, keyed by oid, and exposes typed
 * reads of it. The no-arg constructor loads the selected event's row and falls back to the stored
 * Event's own JSON. save writes the current JSON back under the oid it contains. Getters read keys
 * straight from the JSON, while feature checks convert it to an Event on every call.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest hub JSON of an opened event, cached in the app database (opened_events: oid, json).
 * {@code new OpenedEvent()} is the selected event: its cached JSON, or the stored event's.
 */
public class OpenedEvent {
    private static final String TAG = OpenedEvent.class.getSimpleName();
    static final String TABLE = "opened_events";

    /**
     * Never null: both constructors and load substitute an empty object, so getters need no null
     * check.
     */
    @NonNull
    private final JSONObject json;

    /** The selected event. */
    public OpenedEvent() {
        this.json = load(Event.getSelectedEventOid());
    }

    public OpenedEvent(@Nullable JSONObject json) {
        this.json = (json != null) ? json : new JSONObject();
    }

    @NonNull
    private static JSONObject load(@Nullable String eventOid) {
        // Without an oid there is nothing to look up; this return also keeps eventOid non-empty
        // for the equals call further down.
        if (TextUtils.isEmpty(eventOid)) {
            return new JSONObject();
        }
        try {
            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.APP,
                    TABLE, new String[]{"json"}, "oid = ?", new String[]{eventOid}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read, and a null json column falls through to
                    // the fallback below.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return new JSONObject(cursor.getString(0));
                    }
                } finally {
                    // Closed in finally, so a malformed JSON string does not leave the cursor
                    // open.
                    cursor.close();
                }
            }
        } catch (JSONException | RuntimeException e) {
            CCLogger.error(TAG, "load", "Unable to read the opened event " + eventOid, e);
        }
        // Reached when no row exists or reading failed. The selected Event's JSON is used only if
        // it is the same event; otherwise the result is an empty object.
        Event selected = Event.getSelectedEvent();
        if (selected != null && eventOid.equals(selected.getOid())) {
            return selected.toJSON();
        }
        return new JSONObject();
    }

    /**
     * Stores (replaces) the cached JSON of the event. Returns false without an oid or on error.
     */
    public boolean save() {
        // The key comes from the JSON itself, so an object built from JSON without an oid cannot
        // be saved.
        String oid = getOid();
        if (TextUtils.isEmpty(oid)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("json", json.toString());
        try {
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            // The existing row is removed before inserting; success means the insert returned a
            // row id above zero.
            helper.delete(DBContext.DBContextType.APP, TABLE, "oid = ?", new String[]{oid});
            return helper.insertWithOnConflict(DBContext.DBContextType.APP, TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
        } catch (Exception e) {
            CCLogger.error(TAG, "save", "Unable to save the opened event " + oid, e);
            return false;
        }
    }

    @NonNull
    public JSONObject getJSON() {
        return json;
    }

    @Nullable
    private String string(String key) {
        // Checks presence and JSON null first, so both yield null instead of a placeholder string
        // from optString.
        return (json.has(key) && !json.isNull(key)) ? json.optString(key) : null;
    }

    @Nullable
    public String getOid() {
        return string("oid");
    }

    @Nullable
    public String getShortName() {
        return string("short_name");
    }

    @Nullable
    public String getContentMode() {
        return string("content_mode");
    }

    @Nullable
    public String getGameSettingsUrl() {
        return string("game_settings_url");
    }

    @Nullable
    private Event asEvent() {
        // Parsed afresh on each call; isAllSocialEnabled therefore converts the JSON twice.
        return Event.fromJSON(json);
    }

    public boolean isFeatureEnabled(Event.Feature feature) {
        Event event = asEvent();
        // If the JSON cannot be turned into an Event, every feature reads as off.
        return event != null && event.featureEnabled(feature);
    }

    /** My Stuff (schedule, notes, bookmarks) is off for lite (limited content) events. */
    public boolean isMyStuffEnabled() {
        Event event = asEvent();
        // Unlike features, My Stuff defaults to on when no Event can be built.
        return event == null || event.isMyStuffEnabled();
    }

    /** Whether attendees can log in to the event (on unless the hub says login_enabled false). */
    public boolean isLoginEnabled() {
        return json.optBoolean("login_enabled", true);
    }

    /** Both internal and external sharing are on. */
    public boolean isAllSocialEnabled() {
        return isFeatureEnabled(Event.Feature.INTERNAL_SHARING) && isFeatureEnabled(Event.Feature.EXTERNAL_SHARING);
    }
}
