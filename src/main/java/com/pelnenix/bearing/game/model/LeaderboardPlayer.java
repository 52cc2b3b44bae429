/*
 * A leaderboard row read from a server JSON object. loadForLeaderboard turns the "players" array
 * into rows, skipping entries that are not objects.
 */
package com.pelnenix.bearing.game.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the leaderboard: a player's rank, name, score and avatar, from the server's
 * "players" entries {"rank", "name", "score", "avatar_url"}.
 */
public class LeaderboardPlayer {
    private final int rank;
    private final String name;
    private final int score;
    private final String avatarUrl;

    protected LeaderboardPlayer(@NonNull JSONObject json) {
        // A missing rank becomes -1 and a missing score becomes 0.
        rank = json.optInt("rank", -1);
        // isNull covers both a missing key and a JSON null, so either gives a Java null name.
        name = json.isNull("name") ? null : json.optString("name", null);
        score = json.optInt("score", 0);
        avatarUrl = json.isNull("avatar_url") ? null : json.optString("avatar_url", null);
    }

    @NonNull
    public static List<LeaderboardPlayer> loadForLeaderboard(@Nullable JSONArray players) {
        List<LeaderboardPlayer> result = new ArrayList<>();
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.optJSONObject(i);
                if (player != null) {
                    result.add(new LeaderboardPlayer(player));
                }
            }
        }
        return result;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
