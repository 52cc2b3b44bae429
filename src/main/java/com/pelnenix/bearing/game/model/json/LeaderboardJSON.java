/*
 * Requests the game leaderboard. The private constructor means an instance exists only after the
 * factory has written the current player's Access-Token into the static HEADERS map, which every
 * instance shares.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardJSON extends JSONRequester {
    public static final Map<String, String> HEADERS = new HashMap<>();

    private LeaderboardJSON() {
        super(HEADERS);
    }

    @Nullable
    public static LeaderboardJSON getLeaderboardJSON(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        // Returns null, and sends nothing, when no current player exists in memory or in the
        // database.
        if (!setAccessTokenHeader(resolver, eventOid, HEADERS)) {
            return null;
        }

        return new LeaderboardJSON();
    }

    @Override
    public String getUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GAME);
        uriBuilder.appendPath("leaderboard");
        return uriBuilder.toString();
    }
}
