/*
 * Builds per-category lists of achievement display models by joining an achievements cursor with a
 * player-progress cursor on the achievement uid. Only achievements that have a progress row and a
 * non-empty category are kept. Each category's list is kept ordered by position as entries are
 * added, and the model formats points and progress for display.
 */
package com.pelnenix.bearing.game.model;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementRule {

    /**
     * Progress is shown against times as "progress/times", and isCompleted compares the two.
     */
    private int points, times, position, progress;
    private String name;

    /**
     * Orders rules by ascending position; equal positions compare as 0.
     */
    static class PositionComparator implements Comparator<AchievementRule> {

        @Override
        public int compare(AchievementRule first, AchievementRule second) {
            if (first.getPosition() < second.getPosition()) return -1;
            if (first.getPosition() > second.getPosition()) return 1;
            return 0;
        }
    }

    static class PositionSortedList extends ArrayList<AchievementRule> {

        /**
         * The whole list is re-sorted after each add, so it is always ordered by position.
         * Collections.sort is stable, so equal positions keep their insertion order.
         */
        public void insertSorted(AchievementRule item) {
            add(item);
            Collections.sort(this, new PositionComparator());
        }

    }


    /**
     * CursorJoiner requires both cursors to be sorted ascending on uid and achievement_uid. The
     * achievements cursor is read at columns 1–4 (points, name, category, position) and the
     * progress cursor at columns 1–2 (times, progress), so the queries' projections must use that
     * order.
     */
    public static Map<String, List<AchievementRule>> loadForAchievementsList(Cursor achievementCursor, Cursor achievementProgress) {
        // Join achievements with the player's progress by achievement uid
        CursorJoiner joiner = new CursorJoiner(
                achievementCursor,
                new String[]{"uid"},
                achievementProgress,
                new String[]{"achievement_uid"});

        // Map of lists of achievement rule, grouped by their category
        Map<String, List<AchievementRule>> results = new HashMap<>();

        for (CursorJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                // Achievements with no progress row are left out of the result.
                case LEFT:
                    break;
                case BOTH:
                    AchievementRule achievement = new AchievementRule();

                    achievement.setPoints(achievementCursor.getInt(1));
                    achievement.setName(achievementCursor.getString(2));
                    String category = achievementCursor.getString(3);
                    achievement.setCategory(category);
                    achievement.setPosition(achievementCursor.getInt(4));

                    achievement.setTimes(achievementProgress.getInt(1));
                    achievement.setProgress(achievementProgress.getInt(2));

                    // Rows with a null or empty category are dropped.
                    if (!TextUtils.isEmpty(category)) {
                        // Get the cached list
                        PositionSortedList achievements = (PositionSortedList) results.get(category);
                        if (achievements == null) {
                            achievements = new PositionSortedList();
                        }

                        achievements.insertSorted(achievement);
                        // The put only matters for a newly created list; an existing list is
                        // already in the map and was changed in place.
                        results.put(category, achievements);
                    }
                    break;
                // Progress rows whose achievement is missing are ignored.
                case RIGHT:
                    break;
            }
        }
        return results;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCategory(String category) {
        // The category is not stored
    }

    public boolean isCompleted() {
        // Completion needs an exact match between progress and times.
        return progress == times;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDisplayablePoints(){
        // Points are grouped by the default locale. For example, 1500 gives "+1,500" in an English
        // locale.
        return "+" + NumberFormat.getInstance().format(points);
    }

    public String getDisplayableProgress(){
        // For example, progress 3 of 5 times gives "3/5".
        return progress + "/" + times;
    }

}
