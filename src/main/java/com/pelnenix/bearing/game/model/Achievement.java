/*
 * Immutable, serializable achievement of an event's game, read from the achievements table through
 * GameContentProvider. load returns the first row matching the event oid and the achievement uid,
 * or null. The object keeps that row's name, points and category.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.io.Serializable;

/**
 * An achievement of the event's game (table achievements): the points it is worth, its name and
 * the category it is listed under.
 */
public class Achievement implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Used to build the provider URI for this table.
     */
    public static final String TABLE_NAME = "achievements";

    private final String eventOid;
    private final String uid;
    private final String name;
    private final int points;
    private final String category;

    /**
     * Values are stored as given, with no checks.
     */
    public Achievement(String eventOid, String uid, String name, int points, String category) {
        this.eventOid = eventOid;
        this.uid = uid;
        this.name = name;
        this.points = points;
        this.category = category;
    }

    @Nullable
    public static Achievement load(@NonNull ContentResolver resolver, String eventOid, String uid) {
        Cursor cursor = resolver.query(GameContentProvider.getUri(TABLE_NAME),
                new String[]{"uid", "name", "points", "category"},
                "event_oid = ? AND uid = ?",
                new String[]{eventOid, uid},
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // eventOid is the argument passed in, not a column; the column order follows the
                // projection.
                return new Achievement(eventOid, cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public String getCategory() {
        return category;
    }
}
