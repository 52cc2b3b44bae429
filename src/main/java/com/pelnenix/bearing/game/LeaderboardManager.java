/*
 * Fetches an event's leaderboard from the game server and caches the last one shown in the game
 * database. requestLeaderboard needs the network and a stored player, and returns null without
 * them. updateLeaderboardData keeps one JSON row per event. getLeaderboardDataForEvent reads that
 * row back. The database helper is created lazily and replaced when the application context
 * changes.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.bearing.game.model.json.LeaderboardJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event's leaderboard: fetched from the game server ({"players": [...], "me": {...}}) and kept
 * in the game database (table leaderboard) for offline use.
 */
public final class LeaderboardManager {

    /**
     * Cached helper, valid only for the context it was created with.
     */
    private static GameDatabaseHelper database;
    /**
     * Context that the cached helper was built with, compared by reference.
     */
    private static Context databaseContext;

    private LeaderboardManager() {
    }

    /**
     * Synchronized so that concurrent callers share one helper instead of each creating one.
     */
    private static synchronized GameDatabaseHelper database() {
        // a new application (context) has its own database
        if (database == null || databaseContext != ApplicationDelegate.getContext()) {
            databaseContext = ApplicationDelegate.getContext();
            database = new GameDatabaseHelper(databaseContext);
        }
        return database;
    }

    /**
     * Asks the game server for the leaderboard of the event, as the current player. Null when
     * offline or when no player exists for the event.
     *
     * @param resolver resolver for the player lookup; null for the app's
     * @param request  body to send; null for a plain GET
     */
    @WorkerThread
    @Nullable
    public static JSONObject requestLeaderboard(@Nullable ContentResolver resolver, @Nullable JSONObject request, String eventOid) {
        // When offline, no player lookup or request is made.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null;
        }
        // A null resolver means the application context's resolver is used.
        ContentResolver contentResolver = resolver != null ? resolver : ApplicationDelegate.getContext().getContentResolver();
        LeaderboardJSON leaderboardJSON = LeaderboardJSON.getLeaderboardJSON(contentResolver, eventOid);
        // A null LeaderboardJSON means there is no player for the event, so no request is sent.
        return leaderboardJSON == null ? null : leaderboardJSON.requestJson(request);
    }

    /** Stores the leaderboard shown for the event; a null leaderboard leaves the stored one. */
    @WorkerThread
    public static void updateLeaderboardData(String eventOid, @Nullable JSONObject leaderboard) {
        if (leaderboard == null) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("event_oid", eventOid);
        values.put("json", leaderboard.toString());
        // event_oid is UNIQUE in the leaderboard table, so CONFLICT_REPLACE swaps out the event's
        // previous row and each event keeps exactly one leaderboard.
        database().getWritableDatabase().insertWithOnConflict("leaderboard", null, values,
                net.sqlcipher.database.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The leaderboard last stored for the event, or null. */
    @WorkerThread
    @Nullable
    public static JSONObject getLeaderboardDataForEvent(String eventOid) throws SQLException {
        // The writable database is used for reading as well, which opens or creates the file when
        // needed.
        Cursor cursor = database().getWritableDatabase().query("leaderboard", new String[]{"json"},
                "event_oid = ?", new String[]{eventOid}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(0));
            }
            return null;
        } catch (JSONException e) {
            throw new SQLException("Stored leaderboard is not JSON", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
