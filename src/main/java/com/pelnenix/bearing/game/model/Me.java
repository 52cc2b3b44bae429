/*
 * The leaderboard's "me" object, parsed by LeaderboardPlayer with the same fields and defaults.
 */
package com.pelnenix.bearing.game.model;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The current attendee's own line on the leaderboard ("me": rank, name, score, avatar_url).
 */
public class Me extends LeaderboardPlayer {

    private Me(@NonNull JSONObject json) {
        super(json);
    }

    @NonNull
    public static Me loadForLeaderboard(@NonNull JSONObject me) {
        return new Me(me);
    }
}
