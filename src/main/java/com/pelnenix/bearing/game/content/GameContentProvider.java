/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player progress,
 * player, player actions) as a content provider addressed by URIs under one authority. Each
 * operation maps the URI to a table name through the static UriMatcher, narrows item URIs to a
 * single row by rowid, runs the statement on the shared helper's writable database, and notifies
 * observers of the request URI when rows changed. The helper lives in a static field assigned in
 * onCreate, so every operation depends on onCreate having run first. Statements go through
 * SQLiteInstrumentation when the holder is a real SQLiteDatabase, and through the holder's own
 * methods otherwise.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {

    /**
     * Log tag used when a delete fails.
     */
    private static final String TAG = GameContentProvider.class.getSimpleName();

    // Used for the UriMatcher
    public static final int BASE_ACHIEVEMENTS = 100;
    public static final int BASE_CATEGORIES = 101;
    private static final int BASE_GAME_INFO = 102;
    private static final int BASE_ACTIONS = 103;
    private static final int BASE_PLAYER_PROGRESS = 104;
    private static final int BASE_PLAYER = 105;
    public static final int BASE_PLAYER_ACTIONS = 106;

    /**
     * Item codes 200–206 form one contiguous range that withItemId tests by its bounds, so any new
     * item code must fall between ITEM_ACHIEVEMENTS and ITEM_PLAYER_ACTIONS.
     */
    public static final int ITEM_ACHIEVEMENTS = 200;
    public static final int ITEM_CATEGORIES = 201;
    private static final int ITEM_GAME_INFO = 202;
    private static final int ITEM_ACTIONS = 203;
    private static final int ITEM_PLAYER_PROGRESS = 204;
    private static final int ITEM_PLAYER = 205;
    private static final int ITEM_PLAYER_ACTIONS = 206;

    /**
     * Update codes sit outside the item range, so update URIs are never narrowed to one row;
     * getTableName sends them to the same table as the base route.
     */
    public static final int UPDATE_PLAYER_PROGRESS = 304;
    public static final int UPDATE_PLAYER_UID = 305;


    /**
     * Every registered pattern and every URI built by getUri and getUpdateUri uses this authority,
     * so it must match the authority the provider is declared under.
     */
    private static final String AUTHORITY = "com.pelnenix.appxPLqhtIhZu.game.provider";
    /**
     * For example, "achievements" gives "game/achievements/", the path that getUri also builds.
     */
    private static String getBasePath(String basePath) { return "game/" + basePath + "/"; }
    /**
     * For example, "achievements" gives "game/achievements/#", where # matches a single numeric
     * segment that withItemId later reads as the rowid.
     */
    private static String getItemBasePath(String itemPath) { return getBasePath(itemPath) + "#"; }
    /**
     * This sits under its own "update" segment so getType can tell these routes apart from the
     * base route of the same table.
     */
    private static String getUpdateBasePath(String itemPath) { return "game/update/" + itemPath + "/"; }

    private static final String PROVIDER_BASE = "content://";
    private static final String PATH_SEPARATOR = "/";

    /**
     * With a NO_MATCH root, an unregistered URI matches -1, which getTableName rejects with
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), BASE_ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ITEM_ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), BASE_CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), ITEM_CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), BASE_GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), ITEM_GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), BASE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), ITEM_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), BASE_PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), ITEM_PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), UPDATE_PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), BASE_PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), ITEM_PLAYER);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), UPDATE_PLAYER_UID);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), BASE_PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), ITEM_PLAYER_ACTIONS);
    }

    /**
     * Static and shared by every provider instance; it stays null until onCreate runs.
     */
    private static GameDatabaseHelper database;

    public static Uri getUri(String tableName) {
        return Uri.parse(PROVIDER_BASE + AUTHORITY + PATH_SEPARATOR + getBasePath(tableName));
    }

    /**
     * The URI resolves to the same table as getUri, but getType reports a type for it and no rowid
     * narrowing is applied.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse(PROVIDER_BASE + AUTHORITY + PATH_SEPARATOR + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        // Every query and write dereferences this field, so the provider cannot serve calls until
        // this assignment has run.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Resolving the table first makes an unknown URI throw before the database is touched.
        String tableName = getTableName(uri);
        selection = withItemId(uri, selection);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        Cursor cursor;

        // Casting through Object lets this instanceof compile regardless of how the holder type
        // relates to SQLiteDatabase statically.
        if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            cursor = sqliteDatabase.query(tableName, projection,
                    selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqliteDatabase, tableName, projection,
                    selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();

            if (contentResolver != null) {
                // Registers the request URI so this cursor is told to refresh when notifyChange is
                // later called for the same URI by a write.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update routes have a type; base, item and unknown URIs all return null.
        switch (uriMatcher.match(uri)) {
            case UPDATE_PLAYER_PROGRESS:
                return "playerProgressUpdateType";
            case UPDATE_PLAYER_UID:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // An item URI's id is ignored here, so inserting through it writes a new row into the same
        // table.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        long id;
        if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            id = sqliteDatabase.insert(tableName, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqliteDatabase, tableName, null, values);
        }
        // A failed insert returns Uri.EMPTY rather than null, and observers are not notified.
        Uri insertUri = Uri.EMPTY;

        if (id >= 0) {
            // The new rowid is appended to the table's base URI, giving a URI that matches the
            // table's item route.
            insertUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return insertUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        selection = withItemId(uri, selection);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        int rowsDeleted;
        // Any exception is logged and reported as 0 rows with no notification, so callers cannot
        // tell a failure from a selection that matched nothing.
        try {
            if(!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
                rowsDeleted = sqliteDatabase.delete(tableName, selection, selectionArgs);
            }else{
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqliteDatabase, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            rowsDeleted = 0;
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        // Item URIs add a rowid restriction here; update URIs do not, so their selection alone
        // decides which rows change.
        selection = withItemId(uri, selection);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();
        int rowsUpdated;
        if(!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            rowsUpdated = sqliteDatabase.update(tableName, values,
                    selection, selectionArgs);
        }else{
            rowsUpdated = SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqliteDatabase, tableName, values,
                    selection, selectionArgs);
        }

        if (rowsUpdated > 0) {
            notifyChange(uri);
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();
        // All rows are inserted in one transaction. They are committed only if
        // setTransactionSuccessful runs before endTransaction in the finally block; otherwise they
        // are rolled back.
        sqliteDatabase.beginTransaction();

        long id;
        int numInserted = 0;
        try {
            // insertOrThrow throws on constraint failures, which skips setTransactionSuccessful,
            // so endTransaction rolls back every row from this call and the exception reaches the
            // caller.
            for (ContentValues cv : values) {
                if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
                    id = sqliteDatabase.insertOrThrow(tableName, null, cv);
                }else{
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqliteDatabase, tableName, null, cv);
                }

                // A negative id stops the loop but keeps earlier rows. For example, if the third
                // of five returns -1, the first two are committed and 2 is returned.
                if (id < 0) {
                    break;
                }
                numInserted++;
            }

            if (numInserted >= 0) {
                sqliteDatabase.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            sqliteDatabase.endTransaction();
        }
        return numInserted;
    }

    /**
     * Base, item and update codes for a table all resolve to the same name; anything else throws.
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case BASE_ACHIEVEMENTS:
            case ITEM_ACHIEVEMENTS:
                return "achievements";
            case BASE_CATEGORIES:
            case ITEM_CATEGORIES:
                return "categories";
            case BASE_GAME_INFO:
            case ITEM_GAME_INFO:
                return "game_info";
            case BASE_ACTIONS:
            case ITEM_ACTIONS:
                return "rule_actions";
            case BASE_PLAYER_ACTIONS:
            case ITEM_PLAYER_ACTIONS:
                return "player_actions";
            case BASE_PLAYER_PROGRESS:
            case ITEM_PLAYER_PROGRESS:
            case UPDATE_PLAYER_PROGRESS:
                return "player_progress";
            case BASE_PLAYER:
            case ITEM_PLAYER:
            case UPDATE_PLAYER_UID:
                return "player";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * For example, .../game/player/5 with selection "uid = ?" becomes "rowid = 5 AND (uid = ?)",
     * and with a null or empty selection it becomes "rowid = 5". The parentheses keep an OR in the
     * caller's selection from escaping the rowid restriction.
     */
    private static String withItemId(Uri uri, String selection) {
        int match = uriMatcher.match(uri);
        // This bounds check relies on the item codes being contiguous, and it also lets the -1 of
        // an unmatched URI pass through unchanged.
        if (match < ITEM_ACHIEVEMENTS || match > ITEM_PLAYER_ACTIONS) {
            return selection;
        }
        // parseId reads the last path segment as a long; the # pattern ensures that segment is
        // numeric.
        String idClause = "rowid = " + ContentUris.parseId(uri);
        return (selection == null || selection.isEmpty()) ? idClause : idClause + " AND (" + selection + ")";
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext is null until the provider is attached, and then callers skip cursor
        // registration and notifications.
        if (getContext() == null) {
            return null;
        }

        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A null observer means no observer is excluded from the notification.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ignored) {
                // Failed notifications are ignored
            }
        }
    }
}
