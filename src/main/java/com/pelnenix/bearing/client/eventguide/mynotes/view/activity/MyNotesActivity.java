/*
 * Activity showing the user's notes. onCreate sets the title and, on first creation only, places a
 * MyNotesRecyclerFragment into R.id.container, with the activity's intent extras as the fragment's
 * arguments.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Screen of the user's notes: hosts {@link MyNotesRecyclerFragment}, which also uses this activity
 * to start the e-mail export.
 */
public class MyNotesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.my_notes_title));

        // After a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            Fragment fragment = new MyNotesRecyclerFragment();
            // Passes the launching intent's extras on unchanged, so the fragment reads the same
            // values the activity was started with.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
