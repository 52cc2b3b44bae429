/*
 * Tracks a player's count of actions against the number each achievement needs, in the
 * player_progress table, with achievements linked to triggers through rule_actions. save resets a
 * player to zero for every rule of its event. update takes an action, finds the player's
 * unfinished achievements whose rule names its trigger, and raises each one's progress by one.
 * parse turns a server progress entry into a row. The instance methods use only their arguments,
 * never the receiver's fields.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's progress towards one achievement (table player_progress): "times" actions are needed
 * (getTotal), "progress" have been done (getCompleted). Which actions count is given by the
 * achievement's rule (table rule_actions: achievement_uid, trigger_name, times).
 */
public class PlayerProgress {
    public static final String TABLE_NAME = "player_progress";
    /**
     * Rule table that links achievement_uid and trigger_name to the required times.
     */
    private static final String RULE_ACTIONS = "rule_actions";

    private String eventOid;
    private String playerUuid;
    private String achievementUid;
    /**
     * Value of the progress column: the actions done so far.
     */
    private int completed;
    /**
     * Value of the times column: the actions needed.
     */
    private int total;

    /**
     * Used as the receiver for update and save, which read nothing from its fields.
     */
    public PlayerProgress() {
    }

    /**
     * Note the argument order: total comes before completed.
     */
    private PlayerProgress(String eventOid, String playerUuid, String achievementUid, int total, int completed) {
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        this.achievementUid = achievementUid;
        this.total = total;
        this.completed = completed;
    }

    public int getCompleted() {
        return completed;
    }

    public int getTotal() {
        return total;
    }

    public String getAchievementUid() {
        return achievementUid;
    }

    /** The server's progress entry {"achievement_uid", "times", "progress"} as a row of the player. */
    public static ContentValues parse(String eventOid, String playerUuid, JSONObject json) throws JSONException {
        // achievement_uid and times are required (a missing one throws JSONException); a missing
        // progress becomes 0.
        ContentValues values = new ContentValues(5);
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUuid);
        values.put("achievement_uid", json.getString("achievement_uid"));
        values.put("times", json.getInt("times"));
        values.put("progress", json.optInt("progress", 0));
        return values;
    }

    /** The achievement uids whose rule counts the trigger. */
    private static List<String> achievementsForTrigger(ContentResolver resolver, String eventOid, PlayerAction.TriggerName trigger) {
        List<String> uids = new ArrayList<>();
        // One uid for each rule row of the event that names this trigger.
        Cursor cursor = resolver.query(GameContentProvider.getUri(RULE_ACTIONS),
                new String[]{"achievement_uid"},
                "event_oid = ? AND trigger_name = ?",
                new String[]{eventOid, trigger.name()},
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    uids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uids;
    }

    /** The player's unfinished achievements that the trigger counts towards. */
    @NonNull
    public static List<PlayerProgress> loadUncompletedProgress(@NonNull ContentResolver resolver, String eventOid, String playerUuid,
                                                               PlayerAction.TriggerName trigger) {
        List<PlayerProgress> result = new ArrayList<>();
        // One query per achievement; "progress < times" leaves out finished ones, and only the
        // first matching row is used.
        for (String achievementUid : achievementsForTrigger(resolver, eventOid, trigger)) {
            Cursor cursor = resolver.query(GameContentProvider.getUri(TABLE_NAME),
                    new String[]{"times", "progress"},
                    "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND progress < times",
                    new String[]{eventOid, playerUuid, achievementUid},
                    null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is times, which becomes total; column 1 is progress, which becomes
                    // completed.
                    result.add(new PlayerProgress(eventOid, playerUuid, achievementUid, cursor.getInt(0), cursor.getInt(1)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /** Counts the action once for each unfinished achievement of its player that it applies to. */
    public void update(@NonNull ContentResolver resolver, @NonNull PlayerAction action) {
        // The action's event, player and trigger choose the rows; an unknown stored trigger throws
        // here before anything is updated.
        for (PlayerProgress progress : loadUncompletedProgress(resolver, action.getEventOid(), action.getPlayerUuid(), action.getTriggerName())) {
            ContentValues values = new ContentValues(1);
            // The new value is the completed count read earlier plus one. For example, times 3 and
            // progress 1 give 2; at 3 the row stops matching and is no longer counted.
            values.put("progress", progress.completed + 1);
            resolver.update(GameContentProvider.getUri(TABLE_NAME), values,
                    "event_oid = ? AND player_uuid = ? AND achievement_uid = ?",
                    new String[]{progress.eventOid, progress.playerUuid, progress.achievementUid});
        }
    }

    /**
     * Starts the player at zero for every achievement rule of its event; true when all rows were
     * written.
     */
    public boolean save(@NonNull ContentResolver resolver, @NonNull Player player) {
        String eventOid = player.getEventOid();
        String playerUuid = player.getUUID();
        List<ContentValues> rows = new ArrayList<>();
        // Every rule of the player's event becomes a progress row with its times and a progress of
        // 0.
        Cursor cursor = resolver.query(GameContentProvider.getUri(RULE_ACTIONS),
                new String[]{"achievement_uid", "times"},
                "event_oid = ?",
                new String[]{eventOid},
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(5);
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUuid);
                    values.put("achievement_uid", cursor.getString(0));
                    values.put("times", cursor.getInt(1));
                    values.put("progress", 0);
                    rows.add(values);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no rules, nothing is deleted and the result is true.
        if (rows.isEmpty()) {
            return true;
        }
        // The player's old rows are deleted first, so saving resets progress instead of adding a
        // second set of rows.
        resolver.delete(GameContentProvider.getUri(TABLE_NAME), "event_oid = ? AND player_uuid = ?", new String[]{eventOid, playerUuid});
        // True only when the provider reports every row inserted; for example, 4 rules must give a
        // count of 4.
        return resolver.bulkInsert(GameContentProvider.getUri(TABLE_NAME), rows.toArray(new ContentValues[0])) == rows.size();
    }
}
