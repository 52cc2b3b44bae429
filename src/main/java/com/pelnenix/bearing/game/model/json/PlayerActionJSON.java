/*
 * Uploads a batch of player actions, or deletes them through the protected constructor. Each
 * constructor issues its request at once and keeps the response in json, so wasRequestSuccessful
 * only reports whether a non-null reply arrived.
 */
package com.pelnenix.bearing.game.model.json;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActionJSON extends JSONRequester {
    private static final String TAG = "PlayerActionJSON";
    public static final Map<String, String> HEADERS = new HashMap<>();

    private String playerUuid;

    protected JSONObject json;

    public PlayerActionJSON(@NonNull String eventOid, @NonNull String playerUuid, @NonNull List<PlayerAction> playerActions) {
        super(HEADERS);

        this.playerUuid = playerUuid;

        JSONObject actionsJson = buildRequest(playerActions);
        // Synchronous POST-style call with the built body. If buildRequest returned null, the
        // request is sent with no body.
        json = requestJson(actionsJson);
    }

    protected PlayerActionJSON(Map<String, String> headers, @NonNull String eventOid, @NonNull String playerUuid) {
        super(headers);

        this.playerUuid = playerUuid;

        // Sends a DELETE with no body to the same players/{uuid}/actions URL that the upload uses.
        json = requestJson(Request.Method.DELETE);
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("players");
        uriBuilder.appendPath(playerUuid);
        uriBuilder.appendPath("actions");
        return uriBuilder.toString();
    }

    /**
     * Wraps the actions as {"player_actions": [...]}. Each PlayerAction is put into the array as
     * it is. On a JSONException, the method logs and returns null.
     */
    JSONObject buildRequest(List<PlayerAction> playerActions) {
        JSONObject player = new JSONObject();

        try {
            JSONArray actions = new JSONArray();
            for (PlayerAction action : playerActions) {
                actions.put(action);
            }

            player.put("player_actions", actions);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "buildRequest", "Unable to build request - " + e.getMessage());
            return null;
        }

        return player;
    }

    public boolean wasRequestSuccessful() {
        return json != null;
    }
}
