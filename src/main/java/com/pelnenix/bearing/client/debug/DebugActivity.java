/*
 * Shows one debug screen, chosen by the host part of the launching intent's data URI. onCreate
 * compares that host with ten string resources, creates the matching debug fragment, passes the
 * intent's extras to it as arguments and places it in the container view. The fragment is added
 * only on first creation; after a configuration change the fragment manager restores the one
 * already there.
 */
package com.pelnenix.bearing.client.debug;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.fragment.DebugDatabaseFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugEventFeaturesFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugFeatureFlagsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugGameFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperPrototype;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperResultFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugPushNotificationsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSmartNetworkingFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSyncFragment;
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class DebugActivity extends GuideActivity {

    /* ================================================== */
    // Public Methods
    /* ================================================== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // avoid recreating the fragment when the activity is recreated during configuration
        // changes.
        if (savedInstanceState == null) {

            Fragment fragment = null;
            // Requires the intent to carry a data URI with a host; if getData() or getHost()
            // returns null, this line or the first equals call below throws.
            String host = getIntent().getData().getHost();
            // Checks run in order and stop at the first match; equals is case-sensitive, so a host
            // that differs only in letter case selects no fragment.
            if (host.equals(getString(R.string.cc_data_host_debug))) {
                
                fragment = new DiagnosticFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_smart_networking))) {

                fragment = new DebugSmartNetworkingFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_database))) {

                fragment = new DebugDatabaseFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_push_notifications))) {

                fragment = new DebugPushNotificationsFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_feature_flags))) {
                fragment = new DebugFeatureFlagsFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_event_features))) {
                fragment = new DebugEventFeaturesFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_game))) {

                fragment = new DebugGameFragment();

            } else if (host.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype))) {

                fragment = new DebugImageCropperPrototype();
            } else if (host.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype_result))) {

                fragment = new DebugImageCropperResultFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_sync))) {

                fragment = new DebugSyncFragment();
            }

            // An unmatched host leaves fragment null, so nothing is added to the container.
            if (fragment != null) {
                // All extras are forwarded unchanged, so each fragment reads its own keys from
                // getArguments(); when there are no extras the fragment gets no arguments at all.
                Bundle args = getIntent().getExtras();
                if (args != null) {
                    fragment.setArguments(args);
                }

                // replace removes whatever already sits in R.id.container, and the fixed tag lets
                // other code look this fragment up with findFragmentByTag, whichever type was
                // chosen.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment, "debug_fragment_tag").commit();
            }
        }
    }
}
