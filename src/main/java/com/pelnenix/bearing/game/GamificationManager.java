package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.GameInfo;

/**
 * Whether the event's game is on: the "game" feature must be enabled and the game settings stored
 * for the event (table game_info) must say enabled.
 */
public final class GamificationManager {

    private GamificationManager() {
    }

    public static boolean isGameEnabled(@Nullable Event event) {
        if (event == null || event.getOid() == null || !ApplicationSettings.isFeatureEnabled("game")) {
            return false;
        }
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        Cursor cursor = resolver.query(GameContentProvider.getUri(GameInfo.TABLE_NAME),
                new String[]{GameInfo.COLUMN_ENABLED},
                GameInfo.COLUMN_EVENT_OID + " = ?",
                new String[]{event.getOid()},
                null);
        try {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
