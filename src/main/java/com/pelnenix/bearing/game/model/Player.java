/*
 * Keeps one process-wide current player for an event, backed by the "player" table of the game
 * content provider, and rebuilds it from that table after each write. loadCurrentPlayer tries, in
 * order, the stored row, promoting a local row to a remote one when online, a remote anonymous
 * player, and finally a locally generated one. The remote and local save paths run their save and
 * the following loadPlayerFromDb under playerDBLock, and that reload replaces the static player.
 * The uuid and anonymous token are stored encrypted with keystore keys whose alias joins the
 * column name and the selected event id. Rows still encrypted with older AES keys held in
 * preferences are re-encrypted when a Player is constructed.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64Encoder;

/**
 * Player's game state and meta-data.
 */
public class Player {

    private static final String TAG = "Player";

    /**
     * Current player, assigned only by loadPlayerFromDb (a fresh instance or null) and
     * resetCurrentPlayer; instances are replaced rather than changed, so a reference kept by a
     * caller can fall behind the database.
     */
    private static Player player;

    /**
     * Row columns as read; uuid and anonymous_access_token stay encrypted here and are decrypted
     * on every getter call.
     */
    protected ValueStore values = new ValueStore();

    /**
     * Shared monitor held from a save until its reload finishes, so two writers cannot interleave
     * a save with the other's read-back.
     */
    public static Object playerDBLock = new Object();

    /**
     * Instantiate with DB columns
     */
    public Player(ContentValues values) {
        // Migration runs only while a preference-held key for "uuid" exists; updateDataEncryption
        // removes that key, so later constructions skip this step.
        boolean hasUUID = PreferencesHelper.getPlayerKey("uuid") != null;
        if (hasUUID) {
            ContentValues cryptoValues = updateCrypto(values.getAsString("uuid"), values.getAsString("anonymous_access_token"));
            if (cryptoValues.size() > 0) {
                // putAll writes into the caller's ContentValues, so the passed-in object also ends
                // up holding the re-encrypted strings.
                values.putAll(cryptoValues);
            }
        }
        this.values.setValues(values);
    }

    /**
     * Maps a server player object to table columns: uuid and token are encrypted before storage, a
     * null rank becomes -1 and a null score 0, the three flags are required (getBoolean throws
     * JSONException if absent), and is_local is false because the data came from the server.
     */
    public static ContentValues parse(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues(8);
        values.put("event_oid", json.isNull("event_oid") ? null : json.getString("event_oid"));

        values.put("uuid", json.isNull("uuid") ? null : encrypt("uuid", json.getString("uuid")));
        values.put("anonymous_access_token",
                json.isNull("anonymous_access_token") ? null : encrypt("anonymous_access_token", json.getString("anonymous_access_token")));
        values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
        values.put("score", json.isNull("score") ? 0 : json.getInt("score"));
        values.put("player_visible", json.getBoolean("player_visible"));
        values.put("visible", json.getBoolean("visible"));
        values.put("game_opt_out", json.getBoolean("game_opt_out"));
        values.put("is_local", false);

        return values;
    }

    @Nullable
    public Player merge(@NonNull ContentResolver resolver, @Nullable String accessToken, @NonNull String eventOid) {
        if (TextUtils.isEmpty(accessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
            return null;
        }
        String anonymousToken = getAnonymousAccessToken();
        if (TextUtils.isEmpty(anonymousToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
            return null;
        }

        JSONObject json = new JSONObject();
        JSONObject playerParams = new JSONObject();
        try {
            playerParams.put("anonymous_access_token", anonymousToken);
            json.put("player", playerParams);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
        }

        // Read from this instance before clearCurrentPlayer deletes the row; update writes its
        // second argument to game_opt_out, so the opt-out flag is carried through unchanged.
        boolean optedToPlayerVisible = isVisible();
        boolean optedToLeaderboardVisible = isOptedOut();

        // Deletes the event's player row and progress and nulls the static player before the
        // remote save, so if the save fails the method returns null.
        clearCurrentPlayer(resolver);
        try {
            PlayerJSON playerJson = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, json);
            synchronized (Player.playerDBLock) {
                if (playerJson.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                    // Settings are pushed again only when an earlier update could store them only
                    // locally, which that update records in preferences.
                    if (Player.getCurrentPlayer() != null &&
                            PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid)) {
                        Player.getCurrentPlayer()
                                .update(resolver, optedToPlayerVisible,
                                        optedToLeaderboardVisible);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "merge", "Failed to merge player.", e);
        }
        return Player.getCurrentPlayer();
    }

    /**
     * Requests a fresh anonymous player for the event; if the save does not succeed, the static
     * player is left as it was (null when called from loadCurrentPlayer).
     */
    private static void loadAnonymousPlayer(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        try {
            PlayerJSON playerJson = new PlayerJSON(eventOid);
            synchronized (Player.playerDBLock) {
                if (playerJson.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "loadAnonymousPlayer", "Failed to load remote player.", e);
        }
    }

    /**
     * Device-only fallback: TempPlayer.save inserts a row with is_local true plus a progress
     * record, and the reload then makes it current.
     */
    private static void createLocalPlayer(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        try {
            TempPlayer playerDb = new TempPlayer(eventOid);
            synchronized (Player.playerDBLock) {
                if (playerDb.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "createLocalPlayer", "Failed to create local player.", e);
        }
    }

    /**
     * Sends the current local player to the server; any exception is logged and, with no reload,
     * the local player stays current.
     */
    private static void createRemotePlayer(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        try {
            PlayerJSON playerJson = new PlayerJSON(Player.getCurrentPlayer());
            synchronized (Player.playerDBLock) {
                if (playerJson.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "createRemotePlayer", "Failed to create remote player.", e);
        }
    }

    /**
     * Load the current player
     *
     * @param resolver content resolver
     * @param eventOid target event
     * @return loaded current player
     */
    @Nullable
    public synchronized static Player loadCurrentPlayer(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        // Synchronized on the class, a monitor separate from playerDBLock, so it serialises only
        // concurrent loads. Example: on a first offline launch there is no row, so player stays
        // null; if the anonymous save does not succeed, a TempPlayer is created. On a later online
        // launch, that row loads with is_local true and createRemotePlayer is attempted.
        loadGameSettings(resolver, eventOid);
        // load current player, if not set or for different event
        if (Player.getCurrentPlayer() == null || !eventOid.equals(Player.getCurrentPlayer().getEventOid())) {
            loadPlayerFromDb(resolver, eventOid);
        }

        // create a remote player from the local version when online
        if (Player.getCurrentPlayer() != null && Player.getCurrentPlayer().isLocal() && NetworkAvailabilityCheck.isOnline()) {
            createRemotePlayer(resolver, eventOid);
        }

        // get remote anonymous player (if none is set)
        if (Player.getCurrentPlayer() == null) {
            Player.loadAnonymousPlayer(resolver, eventOid);
        }
        // create local player (if not set locally)
        if (Player.getCurrentPlayer() == null) {
            createLocalPlayer(resolver, eventOid);
        }

        return Player.getCurrentPlayer();
    }

    /**
     * Downloads game settings only when none are stored for the event and the opened event has a
     * settings URL; failures are logged so player loading still goes ahead.
     */
    private static void loadGameSettings(ContentResolver resolver, String eventOid) {
        GameJSON gameJson = new GameJSON();
        if (!gameJson.isDownloaded(eventOid, resolver)) {
            String url = new OpenedEvent().getGameSettingsUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    gameJson = new GameJSON(url);
                    gameJson.save(resolver);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadGameSettings", "Unable to load game settings - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the first player row for the event into a new static player, or sets it to null when
     * there is none. All columns are copied as strings, so numeric and boolean values are
     * converted when the getters read them.
     */
    private static void loadPlayerFromDb(@NonNull ContentResolver resolver, @NonNull String eventOid) {
        String[] columns = {
                "event_oid",
                "uuid",
                "anonymous_access_token",
                "rank",
                "score",
                "player_visible",
                "visible",
                "game_opt_out",
                "is_local",
        };
        String selection = "event_oid" + " = ?";
        String[] selectionArgs = new String[]{
                eventOid
        };
        Cursor cursor = resolver.query(
                GameContentProvider.getUri("player"),
                columns, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(7);
                DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "anonymous_access_token", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "rank", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "score", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "player_visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "game_opt_out", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "is_local", values);
                player = new Player(values);
            } else {
                player = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deleting no rows is only logged, so clearing an event with no player is harmless.
     */
    static void clearPlayer(@NonNull ContentResolver resolver, String eventOid) {
        int deleted = resolver.delete(GameContentProvider.getUri("player"),
                "event_oid" + " = ?", new String[]{eventOid});
        if (deleted < 1) {
            CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
        }
    }

    static void clearPlayerProgress(@NonNull ContentResolver resolver, String eventOid) {
        int deleted = resolver.delete(GameContentProvider.getUri("player_progress"),
                "event_oid" + " = ?", new String[]{eventOid});
        if (deleted < 1) {
            CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
        }
    }

    /**
     * Uses the current player's event, or the opened event when there is no player or it has no
     * event id, then deletes the rows before dropping the in-memory player.
     */
    public static void clearCurrentPlayer(@NonNull ContentResolver resolver) {
        String eventOid;
        if (player == null || TextUtils.isEmpty(player.getEventOid())) {
            eventOid = new OpenedEvent().getOid();
        } else {
            eventOid = player.getEventOid();
        }
        clearPlayer(resolver, eventOid);
        clearPlayerProgress(resolver, eventOid);
        resetCurrentPlayer();
    }

    /**
     * Forgets only the in-memory player; the rows remain, so the next loadCurrentPlayer reads them
     * back.
     */
    public static void resetCurrentPlayer() {
        player = null;
    }

    /**
     * Refreshes the event's row using the signed-in or anonymous token and the decrypted uuid. An
     * empty token is only logged. It returns the static current player, which after a reload is a
     * new instance rather than this one.
     */
    public Player reloadPlayer(@NonNull ContentResolver resolver, String eventOid) {
        String accessToken = getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            CCLogger.warn(TAG, "reloadPlayer", "Could not reload progress - accessToken = " + accessToken);
        } else {
            try {
                PlayerJSON playerJson = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, getUUID());
                synchronized (Player.playerDBLock) {
                    if (playerJson.save(resolver)) {
                        loadPlayerFromDb(resolver, eventOid);
                    }
                }
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "reloadPlayer", "Failed to reload player.", e);
            }
        }
        return Player.getCurrentPlayer();
    }

    public static Player getCurrentPlayer() {
        return player;
    }

    /**
     * Tries the server first; a successful save clears the "settings updated" flag and reloads. If
     * the save returns false or throws, the local row is changed instead. Example: server
     * unreachable and player_visible true→false → updateSettings changes 1 row → flag set to true
     * so merge resends it later. An empty event id returns before either path.
     */
    public void update(@NonNull ContentResolver resolver, boolean playerVisible, boolean leaderboardVisible) {
        String eventOid = getEventOid();
        boolean updated = false;
        if (TextUtils.isEmpty(eventOid)) {
            return;
        } else {
            try {
                PlayerJSON playerJson = new PlayerJSON(getHeadersWithAccessToken(getAccessToken()), eventOid, getUUID(),
                        playerVisible, leaderboardVisible);
                synchronized (Player.playerDBLock) {
                    updated = playerJson.save(resolver);
                    if (updated) {
                        PreferencesHelper.setPlayerSettingsUpdated(eventOid, false);
                        loadPlayerFromDb(resolver, eventOid);
                    }
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "update", "Failed to update player - " + e.getMessage());
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "update", "Failed to update player.", e);
            }
        }

        // store the settings locally if the server update fails
        if (!updated) {
            synchronized (Player.playerDBLock) {
                if (updateSettings(resolver, eventOid, playerVisible, leaderboardVisible) > 0) {
                    PreferencesHelper.setPlayerSettingsUpdated(eventOid, true);
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        }
    }

    /**
     * Local-only change without playerDBLock: new score = cached score + points, e.g. 40 + 10 =
     * 50, matched on the stored encrypted uuid string, then the row is reloaded by event.
     */
    public void updateScore(@NonNull ContentResolver resolver, int points) {
        ContentValues values = new ContentValues(1);
        values.put("score", getScore() + points);
        resolver.update(GameContentProvider.getUpdateUri("player"), values,
                "uuid" + " = ?", new String[]{this.values.getAsString("uuid")});
        loadPlayerFromDb(resolver, getEventOid());
    }

    public String getEventOid() {
        return values.getAsString("event_oid");
    }

    /**
     * Null when the column is empty; decrypt also yields null when no key exists for the current
     * alias.
     */
    public String getUUID() {
        String uuid = values.getAsString("uuid");
        return TextUtils.isEmpty(uuid)
                ? null
                : decrypt("uuid", uuid);
    }

    /**
     * The signed-in user's token takes precedence; the player's own anonymous token is used only
     * when not authenticated.
     */
    public String getAccessToken() {
        return AuthenticationHelper.isAuthenticated()
                ? User.getInstance().getAccessToken()
                : getAnonymousAccessToken();
    }

    public String getAnonymousAccessToken() {
        String anonymousAccessToken = values.getAsString("anonymous_access_token");
        return TextUtils.isEmpty(anonymousAccessToken)
                ? null
                : decrypt("anonymous_access_token", anonymousAccessToken);
    }

    public Integer getRank() {
        return values.getAsInteger("rank");
    }

    public Integer getScore() {
        return values.getAsInteger("score");
    }

    public Boolean isVisible() {
        return values.getAsBoolean("player_visible");
    }

    public Boolean isVisibleOnLeaderboard() {
        return values.getAsBoolean("visible");
    }

    public Boolean isOptedOut() {
        return values.getAsBoolean("game_opt_out");
    }

    public Boolean isLocal() {
        return values.getAsBoolean("is_local");
    }

    /**
     * Writes only when either value differs from the cached row and returns the number of rows
     * changed, so 0 (nothing differed) leaves the preference flag untouched in update.
     */
    private int updateSettings(@NonNull ContentResolver resolver, String eventOid, boolean playerVisible, boolean leaderboardVisible) {
        if (isVisible() != playerVisible
                || isOptedOut() != leaderboardVisible) {
            ContentValues values = new ContentValues(2);
            values.put("player_visible", playerVisible);
            values.put("game_opt_out", leaderboardVisible);
            return resolver.update(GameContentProvider.getUri("player"), values,
                    "event_oid" + " = ?", new String[]{eventOid});
        }
        return 0;
    }

    private Map<String, String> getHeadersWithAccessToken(@NonNull String accessToken) {
        // Copies the shared default headers into a new map so adding Access-Token does not change
        // PlayerJSON.HEADERS.
        Map<String, String> headers = new HashMap<>(PlayerJSON.HEADERS);
        headers.put("Access-Token", accessToken);

        return headers;
    }

    @NonNull
    private ContentValues updateCrypto(String uuid,
                                       String anonymousAccessToken) {
        ContentValues newValues = new ContentValues();
        String newUuid = updateDataEncryption("uuid",
                uuid);
        if (!TextUtils.isEmpty(newUuid)) {
            newValues.put("uuid", newUuid);
        }

        String newAnonymousAccessToken = updateDataEncryption("anonymous_access_token",
                anonymousAccessToken);
        if (!TextUtils.isEmpty(newAnonymousAccessToken)) {
            newValues.put("anonymous_access_token", newAnonymousAccessToken);
        }

        if (newValues.size() > 0) {
            saveEncryptedValuesToDB(newValues);
        }

        return newValues;
    }

    /**
     * Targets the row of the currently selected event, not the row's own event_oid. It skips the
     * write when there is no resolver or event, and database errors are only logged.
     */
    private void saveEncryptedValuesToDB(@NonNull ContentValues newValues) {
        try {
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            String eventOid = Event.getSelectedEventOid();

            if (resolver != null && !TextUtils.isEmpty(eventOid)) {
                resolver.update(GameContentProvider.getUri("player"), newValues,
                        "event_oid" + " = ?", new String[]{eventOid});
            }
        } catch (SQLiteException | DatabaseException e) {
            CCLogger.log(TAG, "unable to update encrypted player values " + e.getMessage());
        }
    }

    /**
     * Empty input returns null before any key is touched. Otherwise the preference key is removed
     * even when decryption yields nothing; in that case null is returned and the column keeps its
     * old value.
     */
    private String updateDataEncryption(String column, String data) {
        if (TextUtils.isEmpty(column) || TextUtils.isEmpty(data)) {
            return null;
        }

        String value;
        value = legacyDecrypt(column, data);
        PreferencesHelper.removePlayerKey(column);

        if (!TextUtils.isEmpty(value)) {
            return encrypt(column, value);
        }

        return null;
    }

    @Nullable
    private static String legacyDecrypt(@NonNull String column, @NonNull String dataToDecrypt) {
        String decryptedData = null;
        try { /* Decrypt. */
            byte[] keyByteArray = PreferencesHelper.getPlayerKey(column);

            Cipher cipher = null;
            if (keyByteArray != null) {
                SecretKeySpec key = new SecretKeySpec(keyByteArray, "AES");
                cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, key);
            }

            if (cipher != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new Base64Encoder().decode(dataToDecrypt, out);
                byte[] cipherText = cipher.doFinal(out.toByteArray());
                decryptedData = new String(cipherText);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);
        }

        return decryptedData;
    }

    @Nullable
    public static String encrypt(@NonNull String column, @NonNull String dataToEncrypt) {
        String eventOid = Event.getSelectedEventOid();
        String playerKeyAlias = "player" + column + eventOid;
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        String encryptedData = null;

        if (!TextUtils.isEmpty(playerKeyAlias)) {
            if (!keyStoreHelper.isKeyExisting(playerKeyAlias)) {
                keyStoreHelper.createKey(playerKeyAlias);
            }
            encryptedData = keyStoreHelper.encryptData(playerKeyAlias, dataToEncrypt);
        }
        return encryptedData;
    }

    @Nullable
    public static String decrypt(@NonNull String column, @NonNull String dataToDecrypt) {
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        String playerKeyAlias = "player" + column + Event.getSelectedEventOid();
        String decrypted = null;
        if (!TextUtils.isEmpty(playerKeyAlias)) {
            if (keyStoreHelper.isKeyExisting(playerKeyAlias)) {
                decrypted = keyStoreHelper.decryptData(playerKeyAlias, dataToDecrypt);
            }
        }
        return decrypted;
    }
}
