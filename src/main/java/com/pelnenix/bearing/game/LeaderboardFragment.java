/*
 * Shows the active event's leaderboard in a RecyclerView, or else a loading bar or one of three
 * empty states. onStart calls loadLeaderboard, which either reuses the cached leaderboardJSON or
 * fetches it on a background thread, with the local database as fallback. It then hands off to
 * populateTop10List, which chooses the screen state. leaderboardJSON and gameDisabled are kept
 * across recreation through the saved-instance bundle. A local broadcast receiver, active between
 * onStart and onStop, clears the cache and reloads on user or network updates.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.EmptyListViewHolder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and displays the top 10 players for gamification.
 */
@Instrumented
public class LeaderboardFragment extends BaseGameFragment {

    /**
     * Static for title access without creating an instance first.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_title);

    /**
     * Used to track the current state of the leaderboard, whether loading, being viewed, etc
     */
    enum ViewType {
        LOADING, VIEW_LEADERBOARD, OFFLINE_EMPTY_STATE, GAME_DISABLED_EMPTY_STATE, LOG_IN_REQUIRED_EMPTY_STATE
    }

    /**
     * Used for logging
     */
    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String IS_GAME_DISABLED = "gameDisabled";
    private static final String LEADERBOARD_JSON = "leaderboardJSON";

    private BroadcastReceiver receiver;

    private Animation in;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View emptyStateView;

    /**
     * Set by the background load or restored from the bundle; when true, it takes priority over
     * every other state in populateTop10List.
     */
    Boolean gameDisabled = false;
    /**
     * A null value means not yet loaded, cleared or failed to load, and makes loadLeaderboard
     * fetch again.
     */
    JSONObject leaderboardJSON;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored leaderboard is reused, so onStart can show it without a request. A missing or
        // unparsable string leaves the field null, which forces a fetch.
        if (savedInstanceState != null) {
            gameDisabled = savedInstanceState.getBoolean(IS_GAME_DISABLED, false);
            String leaderboard = savedInstanceState.getString(LEADERBOARD_JSON);
            if (!TextUtils.isEmpty(leaderboard)) {
                try {
                    leaderboardJSON = new JSONObject(leaderboard);
                } catch (JSONException jsonEx) {
                    CCLogger.warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }
        // Any registered broadcast drops the cache and loads again.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // These references feed showContent, which does nothing until all three are set.
        progressBar = (ProgressBar) v.findViewById(R.id.leaderboard_progress_bar);
        recyclerView = (RecyclerView) v.findViewById(R.id.leaderboard_view);
        emptyStateView = v.findViewById(android.R.id.empty);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The toolbar elevation is turned off while this screen is started and turned back on in
        // onStop.
        ElevationUtility.setToolbarElevation(getActivity(), false);
        loadLeaderboard();
        registerReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        ElevationUtility.setToolbarElevation(getActivity(), true);
        if (receiver != null) {
            // Unregisters from the same application-context LocalBroadcastManager that
            // registerReceiver used.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_GAME_DISABLED, gameDisabled);
        if (leaderboardJSON != null) {
            // The leaderboard is saved as a string, so onCreate can parse it back without a
            // network call.
            outState.putString(LEADERBOARD_JSON, !(leaderboardJSON instanceof JSONObject) ? leaderboardJSON.toString() : JSONObjectInstrumentation.toString(leaderboardJSON));
        }
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    public void refreshLeaderboard() {
        // Clearing the cache first makes loadLeaderboard go back to the server instead of showing
        // the old data.
        leaderboardJSON = null;
        loadLeaderboard();
    }

    final void showContent(ViewType viewType) {
        // Returns without change when the view is gone or onViewCreated has not yet run, for
        // example when an async load finishes late.
        if (getView() == null || progressBar == null || recyclerView == null || emptyStateView == null) {
            return;
        }

        // Every call hides the empty view and shows at most the bar or the list, so the switch
        // only needs to show the empty view. LOADING and VIEW_LEADERBOARD have no case.
        progressBar.setVisibility(viewType == ViewType.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(viewType == ViewType.VIEW_LEADERBOARD ? View.VISIBLE : View.GONE);
        emptyStateView.setVisibility(View.GONE);

        switch (viewType) {

            case OFFLINE_EMPTY_STATE:
                EmptyListViewHolder offlineHolder = new EmptyListViewHolder(emptyStateView);
                offlineHolder.setIconDrawableRes(R.drawable.leaderboard_offline_icon);
                offlineHolder.setDescriptionText(getString(R.string.leaderboard_offline_message));
                emptyStateView.setVisibility(View.VISIBLE);
                break;
            case LOG_IN_REQUIRED_EMPTY_STATE:
                EmptyListViewHolder logInHolder = new EmptyListViewHolder(emptyStateView);

                logInHolder.setIconDrawableRes(R.drawable.ic_leaderboard_login_prompt);
                logInHolder.setTitleText(getString(R.string.game_login_prompt_header));
                logInHolder.setDescriptionText(getString(R.string.game_login_prompt_message));
                logInHolder.setActionButtonText(getString(R.string.game_login_prompt_button));
                // The button calls logIn only when the view's context is a GuideActivity;
                // otherwise the tap does nothing.
                logInHolder.setActionButtonOnClickListener(v -> {
                    if (v.getContext() instanceof GuideActivity) {
                        ((GuideActivity) v.getContext()).logIn();
                    }
                });
                emptyStateView.setVisibility(View.VISIBLE);
                break;
            case GAME_DISABLED_EMPTY_STATE:
                EmptyListViewHolder gameDisabledHolder = new EmptyListViewHolder(emptyStateView);
                gameDisabledHolder.setIconDrawableRes(R.drawable.sad_icon);
                gameDisabledHolder.setDescriptionText(getString(R.string.game_disabled));
                emptyStateView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Retrieve leaderboard info from rest.
     */
    private void loadLeaderboard() {

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        String phoneActiveOid = activeEvent != null ? activeEvent.getOid() : null;

        // With no active event, the method returns and the screen keeps whatever it showed before.
        if (phoneActiveOid == null) {
            return;
        }

        // A cached leaderboard is displayed directly, with no background work.
        if (leaderboardJSON != null) {
            populateTop10List();
        } else {
            // Runs on the shared thread pool, with the event oid as the only argument.
            AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<String, Void, JSONObject>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showContent(ViewType.LOADING);
                }

                @Override
                protected JSONObject doInBackground(String... oids) {
                    // When the game is off, no request is made and null is returned;
                    // populateTop10List still shows the disabled state because it checks
                    // gameDisabled first.
                    gameDisabled = !GamificationManager.isGameEnabled(activeEvent);
                    if (gameDisabled) {
                        return null;
                    }

                    String phoneActiveOid = oids[0];

                    JSONObject leaderboard;
                    try {
                        //Left param null so that we get the leaderboard for active event.
                        leaderboard = LeaderboardManager.requestLeaderboard(null, null, phoneActiveOid);
                        // A successful response is also stored locally, so a later failed request
                        // can fall back to it.
                        LeaderboardManager.updateLeaderboardData(phoneActiveOid, leaderboard);
                        leaderboardJSON = leaderboard;
                    } catch (Exception x) {
                        //Unable to fetch the leaderboard: leave null so that below we
                        //  handle the retrieval of top 10 results from the db instead.
                        leaderboard = null;
                        CCLogger.error(TAG, "loadLeaderboard", "Unable to fetch leaderboard from server, will load from db instead.", x);
                    }

                    try {
                        // Reached only when the server call failed. If the database read also
                        // fails, null is returned and the offline state follows.
                        if (leaderboard == null) {
                            //Get leaderboard from db if can't get info from rest api.
                            leaderboard = LeaderboardManager.getLeaderboardDataForEvent(phoneActiveOid);
                        }
                    } catch (SQLException sqlEx) {
                        CCLogger.error(TAG, "loadLeaderboard", "Unable to fetch leaderboard from db.", sqlEx);
                    }

                    return leaderboard;
                }

                @Override
                protected void onPostExecute(JSONObject leaderboard) {
                    super.onPostExecute(leaderboard);
                    // The result replaces the cache even when it is null, so the next start tries
                    // again.
                    leaderboardJSON = leaderboard;
                    populateTop10List();
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, new String[]{phoneActiveOid});
        }
    }

    /**
     * Populates the top 10 list view using the loaded leaderboard json.
     */
    final void populateTop10List() {
        // The fragment can lose its view while the background load runs.
        if (getView() == null) {
            return;
        }

        // Checks run in a fixed order: game disabled, then login required, then no data, then the
        // list. For example, with the game enabled, the feature flag on and the user not
        // authenticated, the login prompt is shown even when the leaderboard loaded.
        if (gameDisabled) {
            showContent(ViewType.GAME_DISABLED_EMPTY_STATE);
        } else if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && !AuthenticationHelper.isAuthenticated()) {
            showContent(ViewType.LOG_IN_REQUIRED_EMPTY_STATE);
        } else if (leaderboardJSON == null) {
            showContent(ViewType.OFFLINE_EMPTY_STATE);
        } else {

            try {
                // A missing "players" or "me" key throws JSONException, which the catch turns into
                // the offline state.
                JSONArray playersJSONArray = leaderboardJSON.getJSONArray("players");
                List<LeaderboardPlayer> top10Players = LeaderboardPlayer.loadForLeaderboard(playersJSONArray);

                JSONObject me = leaderboardJSON.getJSONObject("me");
                //Try retrieving attributes for logged in attendee.
                final Me currentAttendee = Me.loadForLeaderboard(me);

                // Because this is an asynch call, make sure the view is still valid.
                if (recyclerView != null) {

                    showContent(ViewType.VIEW_LEADERBOARD);

                    LeaderboardAdapter adapter = new LeaderboardAdapter(top10Players, currentAttendee);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);

                    // The fade-in is created once and reused on later loads.
                    if (in == null) {
                        in = new AlphaAnimation(0, 1);
                        in.setDuration(500);
                    }

                    recyclerView.startAnimation(in);
                }

            } catch (JSONException jsonEx) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, jsonEx);
                showContent(ViewType.OFFLINE_EMPTY_STATE);
            }
        }
    }

    /**
     * Listens for exactly two actions, and both lead to refreshLeaderboard.
     */
    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.networkChanged");

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }
}
