/*
 * A player action held as the JSONObject sent to the game server, together with the event oid and
 * player uuid it belongs to. One constructor creates a new action now, with a random uuid and a
 * UTC timestamp, and checks the trigger against TriggerName. The other rebuilds a stored row. save
 * writes all five values into player_actions through GameContentProvider. PlayerProgress.update
 * reads the event, player and trigger back from it.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thing a player did that may count towards an achievement. As JSON it is what the game server
 * receives: {"uuid", "trigger_name", "triggered_at"}; it is stored (table player_actions) with the
 * event and player until uploaded.
 */
public class PlayerAction extends JSONObject {

    /**
     * Trigger names are the enum constant names; valueOf matches them exactly, case included.
     */
    public enum TriggerName {
        ADD_SESSION,
        SEND_MESSAGE,
        SOCIAL_SHARE,
        VIEW_ACTIVITY_FEED,
        VIEW_ATTENDEE_LIST,
        VIEW_ATTENDEE_PROFILE,
        VIEW_SCHEDULE,
        VIEW_SESSION_DETAIL
    }

    public static final String TABLE_NAME = "player_actions";

    /**
     * Kept outside the JSON, so they are not part of the object sent to the server.
     */
    private String eventOid;
    private String playerUuid;

    /**
     * A new action happening now. An unknown trigger name throws IllegalArgumentException.
     */
    public PlayerAction(@NonNull String triggerName, String eventOid, String playerUuid) throws JSONException {
        super();
        // valueOf serves only as a check; an unknown name throws before any field is set.
        TriggerName.valueOf(triggerName);
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        // Each new action gets a fresh random uuid.
        put("uuid", UUID.randomUUID().toString());
        put("trigger_name", triggerName);
        put("triggered_at", utcTimestamp(new Date()));
    }

    /** A stored action (columns uuid, trigger_name, triggered_at). */
    public PlayerAction(@NonNull ContentValues values) throws JSONException {
        // The stored trigger name is not checked here; getTriggerName throws later if it is
        // unknown.
        super();
        put("uuid", values.getAsString("uuid"));
        put("trigger_name", values.getAsString("trigger_name"));
        put("triggered_at", values.getAsString("triggered_at"));
        // eventOid and playerUuid stay null when the row does not carry them.
        if (values.containsKey("event_oid")) {
            eventOid = values.getAsString("event_oid");
        }
        if (values.containsKey("player_uuid")) {
            playerUuid = values.getAsString("player_uuid");
        }
    }

    private static String utcTimestamp(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the result has millisecond precision with a
        // literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(DateFormatterConstants.UTC_TZ);
        return formatter.format(date);
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public TriggerName getTriggerName() {
        // optString gives "" for a missing name, and valueOf then throws IllegalArgumentException.
        return TriggerName.valueOf(optString("trigger_name"));
    }

    /** Stores the action for a later upload; true when the row was written. */
    public boolean save(@NonNull ContentResolver resolver) {
        ContentValues values = new ContentValues(5);
        values.put("uuid", optString("uuid"));
        values.put("trigger_name", optString("trigger_name"));
        values.put("triggered_at", optString("triggered_at"));
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUuid);
        Uri uri = resolver.insert(GameContentProvider.getUri(TABLE_NAME), values);
        // Both a null URI and Uri.EMPTY from the provider count as not written.
        return uri != null && !Uri.EMPTY.equals(uri);
    }
}
