/*
 * Background job that turns an incoming player action into local progress, achievements and score,
 * then uploads the stored actions. enqueueWork schedules it under a fixed job id. onHandleWork
 * reads the intent extras and returns unless both event_oid and player_uuid are present.
 * processPlayerAction first records the action against the uncompleted progress. It then hands off
 * to PlayerActions when an access token is present, whether or not recording succeeded.
 */
package com.pelnenix.bearing.game.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;

public class GameService extends JobIntentService {
    private static final String TAG = GameService.class.getSimpleName();

    public static void enqueueWork(Context context, Intent intent) {
        // R.id.game_service_job is the job id, so all work for this service joins one queue.
        JobIntentService.enqueueWork(context, GameService.class, R.id.game_service_job, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String eventOid = intent.getStringExtra("event_oid");
        String uuid = intent.getStringExtra("player_uuid");
        String accessToken = intent.getStringExtra("player_access_token");
        // May be absent. In that case only the upload of stored actions happens.
        String playerAction = intent.getStringExtra("player_action");

        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(uuid)) {
            try {
                processPlayerAction(eventOid, uuid, accessToken, playerAction);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "onHandleWork", "Unable to save progress - " + e.getMessage());
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "onHandleWork", "Failed to save progress.", e);
            }
        }
    }

    private void processPlayerAction(@NonNull String eventOid, @NonNull String uuid, @Nullable String accessToken, @Nullable String playerAction) throws JSONException {
        // Process the new player action
        if (!TextUtils.isEmpty(playerAction)) {
            try {
                // An unknown trigger name makes valueOf throw IllegalArgumentException. It is
                // caught below, so the upload step still runs.
                PlayerAction action = new PlayerAction(playerAction, eventOid, uuid);

                // Load uncompleted player progress
                List<PlayerProgress> playerProgresses = PlayerProgress.loadUncompletedProgress(getContentResolver(),
                        eventOid, uuid, PlayerAction.TriggerName.valueOf(action.getString("trigger_name")));

                // Only save the player action if one or more player progresses are uncompleted
                if (playerProgresses.size() > 0 && action.save(getContentResolver())) {
                    new PlayerProgress().update(getContentResolver(), action);

                    // For each uncompleted objective (that will become complete), if the achievement will become complete, send a completed broadcast
                    for (PlayerProgress playerProgress : playerProgresses) {
                        // An objective one short of its total is completed by this action. For
                        // example, completed 4 of total 5 gives a broadcast and points for its
                        // achievement.
                        if (playerProgress.getCompleted() == playerProgress.getTotal() - 1) {
                            Achievement achievement = sendAwardedAchievementBroadcast(eventOid, playerProgress.getAchievementUid());
                            updateScore(eventOid, achievement);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "processPlayerAction", "Failed to process player action for player = " + uuid + " and action = " + playerAction, e);
            }
        }

        // Upload previously stored player actions
        if (!TextUtils.isEmpty(accessToken)) {
            PlayerActions playerActions = new PlayerActions(eventOid, uuid, accessToken);
            playerActions.processStoredPlayerActions();
        }
    }

    /**
     * Adds the achievement's points to the player loaded from the database. It does nothing when
     * the achievement or the player is missing.
     */
    private void updateScore(String eventOid, Achievement achievement) {
        if (achievement == null) {
            return;
        }

        Player player = Player.loadCurrentPlayer(getContentResolver(), eventOid);

        if (player != null) {
            player.updateScore(getContentResolver(), achievement.getPoints());
        }
    }

    /**
     * Returns null, and sends no broadcast, when the achievement is not in the local database.
     * updateScore then adds nothing.
     */
    private Achievement sendAwardedAchievementBroadcast(String eventOid, String achievementUid) {
        Achievement achievement = Achievement.load(getContentResolver(), eventOid, achievementUid);

        if (achievement == null) {
            return null;
        }

        Intent asyncIntent = new Intent("com.pelnenix.game.achievementAwarded");
        asyncIntent.putExtra("achievements", achievement);
        // A LocalBroadcastManager broadcast reaches only receivers inside this app process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(asyncIntent);
        return achievement;
    }
}
