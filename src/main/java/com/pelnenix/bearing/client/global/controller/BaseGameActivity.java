/*
 * Turns user actions on the game screens into GameService work and shows awarded achievements as
 * toasts. registerPlayerAction hands off to the static trigger method, which runs on AsyncTask's
 * shared thread pool. There it reads the selected event and stops when the event's game is off or
 * no current player with a UUID exists; otherwise it enqueues an intent carrying the event, the
 * player and the action name. Between onStart and onStop the screen listens on the local broadcast
 * manager for ACTION_ACHIEVEMENT_AWARDED and shows each achievement as a long toast.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GamificationManager;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;

/**
 * Base of the toolbar screens that take part in the event game (the download screen and every
 * screen of an opened event): they record player actions (handed to
 * GameService for the current player of the selected event) and, while visible, announce the
 * achievements GameService awards ("com.pelnenix.game.achievementAwarded").
 */
public abstract class BaseGameActivity extends BaseToolbarActivity {
    private static final String TAG = BaseGameActivity.class.getSimpleName();
    /**
     * Action of the local broadcast the receiver below listens for; senders must use this same
     * string through LocalBroadcastManager, since a system-wide broadcast never reaches a locally
     * registered receiver.
     */
    public static final String ACTION_ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";

    /**
     * Set only between onStart and onStop and null otherwise; onStop relies on that to unregister
     * at most once.
     */
    private BroadcastReceiver achievementReceiver;

    /**
     * Instance entry point for subclasses; it adds nothing to the static method and returns at
     * once, because the work runs on a pool thread.
     */
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        triggerPlayerActionViaBroadcast(triggerName);
    }

    /**
     * Records the action for the current player of the selected event when its game is on. The
     * player is looked up off the main thread, then GameService stores and uploads the action.
     */
    public static void triggerPlayerActionViaBroadcast(final PlayerAction.TriggerName triggerName) {
        // A null trigger is dropped before any thread is used.
        if (triggerName == null) {
            return;
        }
        // The event and player lookups read through the content resolver, so they run on a pool
        // thread; actions triggered close together may be enqueued in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Event event = Event.getSelectedEvent();
                if (!GamificationManager.isGameEnabled(event)) {
                    return;
                }
                Context context = ApplicationDelegate.getContext();
                Player player = Player.loadCurrentPlayer(context.getContentResolver(), event.getOid());
                // With no player, or a player without a UUID, the action cannot be attributed, so
                // it is dropped silently.
                if (player == null || TextUtils.isEmpty(player.getUUID())) {
                    return;
                }
                Intent intent = new Intent(context, GameService.class);
                intent.putExtra("event_oid", event.getOid());
                intent.putExtra("player_uuid", player.getUUID());
                intent.putExtra("player_access_token", player.getAccessToken());
                // The enum constant's name travels as a string, so renaming a TriggerName constant
                // changes the value GameService receives.
                intent.putExtra("player_action", triggerName.name());
                GameService.enqueueWork(context, intent);
            } catch (RuntimeException e) {
                // Any runtime failure in the lookup or the enqueueing is logged and the action is
                // lost; nothing here retries it.
                CCLogger.error(TAG, "triggerPlayerActionViaBroadcast", "Player action not recorded", e);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is made on each start; its toast uses this screen as context, so only a
        // screen that is in front shows it.
        achievementReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a single Achievement stored under "achievements" is shown; a missing extra
                // or a value of any other type is ignored.
                Object extra = intent.getSerializableExtra("achievements");
                if (extra instanceof Achievement) {
                    Toast.makeText(BaseGameActivity.this,
                            getString(R.string.game_achievement_awarded, ((Achievement) extra).getName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(achievementReceiver, new IntentFilter(ACTION_ACHIEVEMENT_AWARDED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check keeps a stop without a matching start from unregistering anything, and
        // clearing the field turns a second stop into a no-op.
        if (achievementReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(achievementReceiver);
            achievementReceiver = null;
        }
    }
}
