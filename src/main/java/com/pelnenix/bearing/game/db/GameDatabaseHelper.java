/*
 * Opens the game database with SQLCipher and creates its tables when it opens. getWritableDatabase
 * opens the file lazily and keeps the holder open. It reopens the file after it is closed and runs
 * every CREATE TABLE IF NOT EXISTS on each open. Each event has one row in game_info, player and
 * leaderboard, and any number of rows in the other tables.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The game's own database ("game.sqlite3"): the game settings of each event (game_info,
 * categories, achievements, rule_actions), the player, its progress and its actions waiting for
 * upload, and the last leaderboard shown. Tables are created on first open.
 */
public class GameDatabaseHelper {
    public static final String DATABASE_NAME = "game.sqlite3";
    private static final int DATABASE_VERSION = 1;

    /**
     * IF NOT EXISTS makes running these on every open harmless. The UNIQUE event_oid columns are
     * what make replacing inserts keep one row per event.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS game_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT UNIQUE, enabled INTEGER, "
                    + "ends_at TEXT, end_date TEXT, end_time TEXT, time_zone TEXT)",
            "CREATE TABLE IF NOT EXISTS categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, uid TEXT, name TEXT, position INTEGER)",
            "CREATE TABLE IF NOT EXISTS achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, uid TEXT, points INTEGER, "
                    + "name TEXT, category TEXT, position INTEGER)",
            "CREATE TABLE IF NOT EXISTS rule_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, achievement_uid TEXT, "
                    + "trigger_name TEXT, times INTEGER)",
            "CREATE TABLE IF NOT EXISTS player (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT UNIQUE, uuid TEXT, "
                    + "anonymous_access_token TEXT, rank INTEGER, score INTEGER, player_visible INTEGER, visible INTEGER, "
                    + "game_opt_out INTEGER, is_local INTEGER)",
            "CREATE TABLE IF NOT EXISTS player_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, player_uuid TEXT, "
                    + "achievement_uid TEXT, times INTEGER, progress INTEGER)",
            "CREATE TABLE IF NOT EXISTS player_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, trigger_name TEXT, "
                    + "triggered_at TEXT, event_oid TEXT, player_uuid TEXT)",
            "CREATE TABLE IF NOT EXISTS leaderboard (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT UNIQUE, json TEXT)"
    };

    private final Context context;
    /**
     * Null until first use; it is replaced when the open holder reports that it is closed.
     */
    private SQLiteDatabaseHolder database;

    public GameDatabaseHelper(Context context) {
        this.context = context;
    }

    @NonNull
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        // Synchronized, so only one caller opens the file; the others get the same holder.
        if (database == null || !database.isOpen()) {
            // The SQLCipher native libraries must be loaded before any database is opened.
            SQLiteDatabase.loadLibs(context);
            String path = context.getDatabasePath(DATABASE_NAME).getPath();
            // Creates the databases directory, which may not exist yet on first run.
            context.getDatabasePath(DATABASE_NAME).getParentFile().mkdirs();
            SQLiteDatabaseHolder holder = new SQLCipherDatabase(SQLiteDatabase.openOrCreateDatabase(path, "", null));
            // The tables are created on every open, before the holder is published.
            for (String createTable : CREATE_TABLES) {
                holder.execSQL(createTable);
            }
            holder.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
            // Assigned only after the tables exist, so a caller never receives a holder without
            // them.
            database = holder;
        }
        return database;
    }
}
