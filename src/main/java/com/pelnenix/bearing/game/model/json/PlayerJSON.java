/*
 * Creates, fetches, updates and stores a game player. Each network constructor sends one request
 * and keeps the reply in json. The HTTP method follows from the constructor used: no body, a body,
 * or an explicit PUT. The JSONObject constructor only wraps an existing reply. save then writes
 * json's "player" object, and its "progress" array, into the local game content provider.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerJSON extends JSONRequester {
    private static final String TAG = "PlayerJSON";
    /**
     * Shared default headers. The static block below seeds them with Cache-Control: no-cache.
     */
    public static final Map<String, String> HEADERS = new HashMap<>();

    private JSONObject json;

    private String playerUUID;

    static {
        HEADERS.put("Cache-Control", "no-cache");
    }

    /**
     * Wraps an already-received reply without any network call, so save can be used on it
     * directly.
     */
    public PlayerJSON(JSONObject json) {
        this.json = json;
    }

    /**
     * GET
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID) {
        super(headers);

        this.playerUUID = playerUUID;

        json = requestJson();
    }

    /**
     * POST
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, JSONObject post) {
        super(headers);

        json = requestJson(post);
    }

    public PlayerJSON(String eventOid) {
        super(HEADERS);

        // Sends an empty JSON object as the body, to the collection URL, because playerUUID stays
        // null.
        json = requestJson(new JSONObject());
    }

    /**
     * PUT
     */
    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID, boolean playerVisible, boolean gameOptOut) throws JSONException {
        super(headers);

        this.playerUUID = playerUUID;

        // buildUpdateRequest runs before the request, so its JSONException leaves the constructor
        // before anything is sent.
        json = requestJson(buildUpdateRequest(playerVisible, gameOptOut), Request.Method.PUT);
    }

    /**
     * Produces {"player": {"player_visible": v, "game_opt_out": o}}.
     */
    JSONObject buildUpdateRequest(boolean playerVisible, boolean gameOptOut) throws JSONException {
        JSONObject player = new JSONObject();
        JSONObject playerData = new JSONObject();

        playerData.put("player_visible", playerVisible);
        playerData.put("game_opt_out", gameOptOut);

        player.put("player", playerData);

        return player;
    }

    public PlayerJSON(Player player) throws JSONException {
        super(HEADERS);

        player.getEventOid();

        JSONObject post = buildCreateRequest(player);
        json = requestJson(post);
    }

    /**
     * Produces {"player": {"uuid", "game_opt_out", "player_visible"}} from the local Player.
     */
    JSONObject buildCreateRequest(Player player) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject playerJson = new JSONObject();

        playerJson.put("uuid", player.getUUID());
        playerJson.put("game_opt_out", player.isOptedOut());
        playerJson.put("player_visible", player.isVisible());

        json.put("player", playerJson);

        return json;
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("players");
        // With a UUID the URL is players/{uuid}. Without one, it is the players collection.
        if (!TextUtils.isEmpty(playerUUID)) {
            uriBuilder.appendPath(playerUUID);
        }
        return uriBuilder.toString();
    }

    /**
     * Throws IllegalArgumentException when there is no reply or no resolver. It returns true once
     * a player with a uuid is stored, even if saving progress failed. It returns false when there
     * is no "player" key or no uuid, though in the second case the player row has already been
     * replaced.
     */
    public boolean save(@Nullable ContentResolver mContentResolver) {
        if (json == null || mContentResolver == null) {
            throw new IllegalArgumentException();
        }

        try {
            if (json.has("player")) {
                JSONObject playerJson = json.getJSONObject("player");
                String eventOid = playerJson.getString("event_oid");
                ContentValues playerValues = Player.parse(playerJson);

                // Replaces the event's player rows. Deleting by event_oid first leaves a single
                // player row per event after the insert.
                mContentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?",
                        new String[]{eventOid});
                mContentResolver.insert(GameContentProvider.getUri("player"), playerValues);

                JSONArray progressArray;
                ContentValues[] playerProgressValues;
                JSONObject progressJson;
                Object playerUUID = playerJson.opt("uuid");
                // opt returns null when "uuid" is missing, so this check covers both an absent and
                // an empty value.
                if (!StringUtility.isNullOrEmpty(playerUUID)) {
                    if (playerJson.has("progress")) {
                        try {
                            progressArray = playerJson.getJSONArray("progress");

                            // Old progress for the event is removed before parsing. If a
                            // JSONException is thrown inside the loop, the event is left with no
                            // progress rows. For example, two progress entries give one delete and
                            // one bulkInsert of two rows.
                            mContentResolver.delete(GameContentProvider.getUri("player_progress"),
                                    "event_oid = ?", new String[]{eventOid});

                            int progressArrayLength = progressArray.length();
                            playerProgressValues = new ContentValues[progressArrayLength];

                            for (int index = 0; index < progressArrayLength; ++index) {
                                progressJson = progressArray.getJSONObject(index);
                                playerProgressValues[index] = PlayerProgress.parse(eventOid, playerUUID.toString(), progressJson);
                            }

                            mContentResolver.bulkInsert(GameContentProvider.getUri("player_progress"), playerProgressValues);
                        } catch (SQLiteException e) {
                            CCLogger.error(TAG, "save", "There was an error saving the player progress.", e);
                        } catch (JSONException e) {
                            CCLogger.warn(TAG, "save", "Unable to save player progress - " + e.getMessage());
                        }
                    }

                    return true;
                }
            }

            return false;
        } catch (JSONException e) {
            CCLogger.warn(TAG, "save", "Unable to save the player progress." + e.getMessage());
        }

        return false;
    }
}
