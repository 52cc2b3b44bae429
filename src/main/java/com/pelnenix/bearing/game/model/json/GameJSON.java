package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game settings of an event, fetched from the event's game settings URL:
 * {"game": {event_oid, enabled, ends_at, end_date, end_time, time_zone,
 * "categories": [{uid, name, position}],
 * "achievements": [{uid, name, points, category, position, "rule": {trigger_name, times}}]}}.
 * save() stores them in the game database (game_info, categories, achievements, rule_actions).
 */
public class GameJSON extends JSONRequester {
    private static final String TAG = GameJSON.class.getSimpleName();

    private String url;
    @Nullable
    private JSONObject json;

    public GameJSON() {
    }

    /** Fetches the settings at once (off the main thread); an empty URL throws IllegalArgumentException. */
    public GameJSON(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("No game settings url");
        }
        this.url = url;
        json = requestJson();
    }

    @Override
    public String getUrl() {
        return url;
    }

    /** True when settings for the event are stored. */
    public boolean isDownloaded(String eventOid, @NonNull ContentResolver resolver) {
        Cursor cursor = resolver.query(GameContentProvider.getUri(GameInfo.TABLE_NAME),
                new String[]{GameInfo.COLUMN_EVENT_OID},
                GameInfo.COLUMN_EVENT_OID + " = ?",
                new String[]{eventOid},
                null);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Replaces the stored settings of the event with the fetched ones; false when nothing was fetched. */
    public boolean save(@NonNull ContentResolver resolver) {
        JSONObject game = json == null ? null : json.optJSONObject("game");
        if (game == null) {
            return false;
        }
        try {
            String eventOid = game.getString("event_oid");
            String[] eventArgs = new String[]{eventOid};

            resolver.delete(GameContentProvider.getUri(GameInfo.TABLE_NAME), GameInfo.COLUMN_EVENT_OID + " = ?", eventArgs);
            resolver.delete(GameContentProvider.getUri("categories"), "event_oid = ?", eventArgs);
            resolver.delete(GameContentProvider.getUri("achievements"), "event_oid = ?", eventArgs);
            resolver.delete(GameContentProvider.getUri("rule_actions"), "event_oid = ?", eventArgs);

            resolver.insert(GameContentProvider.getUri(GameInfo.TABLE_NAME), GameInfo.parse(game));

            List<ContentValues> categories = new ArrayList<>();
            JSONArray categoryArray = game.optJSONArray("categories");
            for (int i = 0; categoryArray != null && i < categoryArray.length(); i++) {
                JSONObject category = categoryArray.getJSONObject(i);
                ContentValues values = new ContentValues(4);
                values.put("event_oid", eventOid);
                values.put("uid", category.getString("uid"));
                values.put("name", category.optString("name"));
                values.put("position", category.optInt("position", i));
                categories.add(values);
            }

            List<ContentValues> achievements = new ArrayList<>();
            List<ContentValues> rules = new ArrayList<>();
            JSONArray achievementArray = game.optJSONArray("achievements");
            for (int i = 0; achievementArray != null && i < achievementArray.length(); i++) {
                JSONObject achievement = achievementArray.getJSONObject(i);
                String uid = achievement.getString("uid");
                ContentValues values = new ContentValues(6);
                values.put("event_oid", eventOid);
                values.put("uid", uid);
                values.put("points", achievement.optInt("points", 0));
                values.put("name", achievement.optString("name"));
                values.put("category", achievement.optString("category"));
                values.put("position", achievement.optInt("position", i));
                achievements.add(values);

                JSONObject rule = achievement.optJSONObject("rule");
                if (rule != null) {
                    ContentValues ruleValues = new ContentValues(4);
                    ruleValues.put("event_oid", eventOid);
                    ruleValues.put("achievement_uid", uid);
                    ruleValues.put("trigger_name", rule.getString("trigger_name"));
                    ruleValues.put("times", rule.optInt("times", 1));
                    rules.add(ruleValues);
                }
            }

            resolver.bulkInsert(GameContentProvider.getUri("categories"), categories.toArray(new ContentValues[0]));
            resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements.toArray(new ContentValues[0]));
            resolver.bulkInsert(GameContentProvider.getUri("rule_actions"), rules.toArray(new ContentValues[0]));
            return true;
        } catch (JSONException e) {
            CCLogger.warn(TAG, "save", "Unable to save game settings - " + e.getMessage());
            return false;
        }
    }
}
