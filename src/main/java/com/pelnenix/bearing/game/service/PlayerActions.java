/*
 * Uploads the actions a player has stored locally for an event. processStoredPlayerActions returns
 * early when offline or when any of the three identifiers is empty. It then, under a lock shared
 * by all instances, reloads this list from the player_actions table and posts it through
 * PlayerActionJSON. On a non-null reply, the stored rows are deleted. The list itself is reused as
 * the request payload.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class PlayerActions extends ArrayList<PlayerAction> {
    private static final String TAG = PlayerActions.class.getSimpleName();
    /**
     * Static, so concurrent jobs cannot read, upload and delete the same stored rows at the same
     * time.
     */
    private static Lock lock = new ReentrantLock();
    private String eventOid;
    private String playerUUID;
    private String playerAccessToken;

    public PlayerActions(@NonNull String eventOid, @NonNull String playerUUID, @NonNull String playerAccessToken) {
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.playerAccessToken = playerAccessToken;
    }

    public void processStoredPlayerActions() {
        if (!NetworkAvailabilityCheck.isOnline()) {
            return;
        }

        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(playerUUID) || TextUtils.isEmpty(playerAccessToken)) {
            return;
        }

        lock.lock();
        try {
            addStoredPlayerActions();
            postPlayerActions();
        } finally {
            lock.unlock();
        }
    }

    private void addStoredPlayerActions() {
        // Clearing first keeps actions from an earlier call on this instance from being uploaded
        // twice.
        this.clear();
        // Select the player's stored actions from the local database
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                GameContentProvider.getUri("player_actions"),
                new String[]{"uuid", "trigger_name", "triggered_at"},
                "event_oid = ? AND player_uuid = ?",
                new String[]{eventOid, playerUUID}, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(3);
                    DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "triggered_at", values);
                    // A JSONException here ends the loop. Actions already added are kept and still
                    // uploaded.
                    PlayerAction action = new PlayerAction(values);
                    add(action);
                } while (cursor.moveToNext());
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "addStoredPlayerActions", "Unable to add queued player actions - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void postPlayerActions() {
        // An empty list sends no request.
        if (size() <= 0) {
            return;
        }

        // Writes into the static map that every PlayerActionJSON uses, so the token stays set for
        // later instances too.
        PlayerActionJSON.HEADERS.put("Access-Token", playerAccessToken);
        // The constructor performs the upload synchronously, so success is known on the next line.
        PlayerActionJSON playerActionJSON = new PlayerActionJSON(eventOid, playerUUID, this);

        if (playerActionJSON.wasRequestSuccessful()) {
            // Deletes by event and player rather than by the uploaded uuids, so every matching row
            // present at this moment is removed.
            ApplicationDelegate.getContext().getContentResolver().delete(GameContentProvider.getUri("player_actions"),
                    "event_oid = ? AND player_uuid = ?", new String[]{eventOid, playerUUID});
        }
    }
}
