/*
 * Shows the event game screen, whose only content is a LeaderboardFragment placed in a FrameLayout
 * built in code. onCreateView creates the container and gives it R.id.container. onViewCreated
 * puts the leaderboard into that container, unless the child fragment manager already holds one.
 * onStart sets the action bar title and logs a page view each time the fragment starts.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event game screen (nx://game): it hosts the leaderboard.
 */
public class GameFragment extends BaseGameFragment {
    /**
     * The leaderboard is found again by this tag after re-creation.
     */
    private static final String LEADERBOARD_TAG = "leaderboard";

    @Override
    String getTitle() {
        return getString(R.string.game_leaderboard_title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is built in code and given the id R.id.container, which onViewCreated then
        // reads back through view.getId().
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.container);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return content;
    }

    /**
     * The screen is titled after the game feature shown, and counted as a page view.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The title is set only when the host activity is a GuideActivity; other hosts keep their
        // own title.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).setActionBarTitle(getTitle());
        }
        // This runs on every onStart, so returning to the screen logs another page view.
        logEventPageViewedMetrics();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After re-creation the child fragment manager restores the leaderboard by itself, so a
        // second one is added only when none exists.
        if (getChildFragmentManager().findFragmentByTag(LEADERBOARD_TAG) == null) {
            LeaderboardFragment leaderboard = new LeaderboardFragment();
            // The leaderboard receives this fragment's own arguments unchanged.
            leaderboard.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(view.getId(), leaderboard, LEADERBOARD_TAG)
                    .commit();
        }
    }
}
