/*
 * Decides whether the event's game is on and merges an anonymous player into the signed-in user's
 * player. isGameEnabled checks the "game" feature and then, if the event's settings were never
 * downloaded, saves them from its settings URL. It then reads the enabled column of game_info for
 * the event. mergeAnonymousPlayer does its work on a single background thread and calls
 * isGameEnabled there, because that call may go to the network and to the content provider.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Whether the event's game is on: the "game" feature must be enabled and the game settings stored
 * for the event (table game_info) must say enabled. The settings are downloaded from the event's
 * game settings URL the first time they are needed.
 */
public final class GamificationManager {
    private static final String TAG = GamificationManager.class.getSimpleName();
    /**
     * One thread, so merges run one at a time in the order they were requested.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private GamificationManager() {
    }

    @WorkerThread
    public static boolean isGameEnabled(@Nullable Event event) {
        // A null event, an event with no oid, or a disabled "game" feature gives false without
        // touching the database.
        if (event == null || event.getOid() == null || !ApplicationSettings.isFeatureEnabled("game")) {
            return false;
        }
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // The download is tried only when nothing is stored for the event yet and a settings URL
        // exists.
        if (!new GameJSON().isDownloaded(event.getOid(), resolver) && !TextUtils.isEmpty(event.getGameSettingsUrl())) {
            try {
                new GameJSON(event.getGameSettingsUrl()).save(resolver);
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "isGameEnabled", "Unable to load game settings - " + e.getMessage());
            }
        }
        Cursor cursor = resolver.query(GameContentProvider.getUri(GameInfo.TABLE_NAME),
                new String[]{GameInfo.COLUMN_ENABLED},
                GameInfo.COLUMN_EVENT_OID + " = ?",
                new String[]{event.getOid()},
                null);
        try {
            // True only when a row exists and enabled is exactly 1; a missing row or a null cursor
            // gives false, and the cursor is always closed.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * After a log-in: the anonymous player of the event (if there is one) is merged into the
     * user's player (Player.merge), off the main thread.
     */
    public static void mergeAnonymousPlayer(@Nullable final Event event) {
        // These checks run on the caller's thread so that nothing is queued for an event that
        // cannot take part.
        if (event == null || TextUtils.isEmpty(event.getOid()) || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // Authentication is checked again because it may have changed before the queued
                // task runs.
                if (!isGameEnabled(event) || !AuthenticationHelper.isAuthenticated()) {
                    return;
                }
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                Player player = Player.loadCurrentPlayer(resolver, event.getOid());
                // Only a stored player that holds an anonymous access token is merged into the
                // user's player.
                if (player != null && !TextUtils.isEmpty(player.getAnonymousAccessToken())) {
                    player.merge(resolver, User.getInstance().getAccessToken(), event.getOid());
                }
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "mergeAnonymousPlayer", "Anonymous player not merged", e);
            }
        });
    }
}
