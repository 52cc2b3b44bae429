/*
 * Reads the game flag and the selected event's player-settings mark each time the screen is drawn.
 * The reset button clears that mark for the event in PreferencesHelper and redraws.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Game settings (nx://debugGame): whether the game is on and whether the player settings of the
 * selected event are up to date; they can be marked for a new download.
 */
public class DebugGameFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        addText(column, "Game feature: " + ApplicationSettings.isFeatureEnabled("game"));
        // Without a selected event, only the game flag is shown.
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            addText(column, "No event is selected.");
            return;
        }
        addText(column, "Player settings updated: " + PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid));
        // eventOid is captured when the screen is drawn, so a click resets the event that was
        // selected at that moment.
        addButton(column, "Download player settings again", v -> {
            PreferencesHelper.setPlayerSettingsUpdated(eventOid, false);
            refresh();
        });
        addButton(column, getString(R.string.debug_refresh), v -> refresh());
    }
}
