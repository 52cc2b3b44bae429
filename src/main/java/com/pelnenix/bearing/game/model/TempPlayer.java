/*
 * Builds a device-only player for an event with a random encrypted UUID and local defaults. Saving
 * inserts that row and then an initial progress record.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.UUID;

public class TempPlayer extends Player {
    public TempPlayer(@NonNull String eventOid) {
        super(TempPlayer.getValues(eventOid));
    }

    /**
     * Defaults mirror parse's null handling (rank -1, score 0). The "visible" column is not set
     * here, and is_local true marks the row for later promotion to a server player.
     */
    private static ContentValues getValues(@NonNull String eventOid) {
        ContentValues values = new ContentValues(8);
        values.put("event_oid", eventOid);
        values.put("uuid", encrypt("uuid", UUID.randomUUID().toString()));
        values.putNull("anonymous_access_token");
        values.put("rank", -1);
        values.put("score", 0);
        values.put("player_visible", true);
        values.put("game_opt_out", false);
        values.put("is_local", true);
        return values;
    }

    /**
     * A null resolver throws IllegalArgumentException, which createLocalPlayer catches. The result
     * is true only when the insert result differs from Uri.EMPTY and the progress record also
     * saves.
     */
    public boolean save(@Nullable ContentResolver resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException();
        }
        Uri uri = resolver.insert(GameContentProvider.getUri("player"), super.values.getValues());
        return uri != Uri.EMPTY
                && new PlayerProgress().save(resolver, this);
    }
}
