package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Locale;

/**
 * An Activity which shows the {@link ScheduleTabsFragment} selected by the host of the intent's data URI.
 */
public class ScheduleActivity extends GuideActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a fresh start; after a restore the fragment manager brings back the fragment it
		// already holds, and adding another would stack a second one.
		if (savedInstanceState == null) {
			openFragment(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Read before setIntent, so this is still the URI of the intent that built the shown
		// fragment.
		final Uri currentUri = getIntent().getData();

		// If the NX URI does not change don't re-create
		if (scheduleNxUrlCompare(currentUri, intent.getData())) {
			return;
		}

		// If necessary, recreate
		setIntent(intent);
		openFragment(intent);
	}

	private void openFragment(Intent intent) {
		// The host picks the screen; a host matching none of the three branches leaves the
		// container unchanged.
		String nxUrl = intent.getData().getHost();
		Fragment scheduleFragment = null;
		Bundle scheduleFragmentParams = new Bundle();

		if(nxUrl.equals(getString(R.string.cc_data_host_schedule_activities)) || nxUrl.equals(getString(R.string.cc_data_host_schedule_myschedule))) {
			if(nxUrl.equals(getString(R.string.cc_data_host_schedule_myschedule))){
				setTitle(getString(R.string.schedule_my_schedule_tab_title));
			} else {
				setTitle(getString(R.string.schedule_schedule_tab_title));
			}

			scheduleFragment = new ScheduleTabsFragment();
			String tabParam = intent.getData().getQueryParameter("tab");

			if(tabParam != null) {
				// A non-numeric tab value is not written. A numeric value is written into the
				// intent so the extras merge below carries it into the fragment arguments.
				try {
					intent.putExtra("tab", Integer.parseInt(tabParam));
				} catch (NumberFormatException e) {
					// Not a tab id; leave the fragment's default tab.
				}
			}

			scheduleFragmentParams.putString("filterQueryString", getIntent().getDataString());

		} else if(nxUrl.equals(getString(R.string.cc_data_host_invitations))) {
			setTitle(getString(R.string.profile_nav_appointments));
			scheduleFragment = new ScheduleTabsFragment();
			scheduleFragmentParams.putInt("tab", R.id.invitations_tab);
		}

		if(scheduleFragment != null){
			// add the intent extras
			if (intent.getExtras() != null) {
				// Extras are copied last, so an intent "tab" extra overrides the invitations tab
				// id put above.
				scheduleFragmentParams.putAll(intent.getExtras());
			}

			// set fragment arguments & add fragment to container.
			scheduleFragment.setArguments(scheduleFragmentParams);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Tagged with the current intent's URI, which onNewIntent has already swapped for the
			// new one.
			transaction.replace(R.id.container, scheduleFragment, getIntent().getData().toString());
			transaction.commit();
		}
	}

	public boolean scheduleNxUrlCompare(final Uri currentUri, final Uri newUri) {
		// True means "treat as unchanged": both URIs null, equal, or naming the same tab key. One
		// null and one not counts as changed.
		boolean isIdenticalOrNull = true;

		// Only go through this code if neither URI is null
		if (currentUri != null && newUri != null) {
			isIdenticalOrNull = !(!currentUri.equals(newUri)
					&& !getTabKeyFromNxUrl(currentUri).equals(getTabKeyFromNxUrl(newUri)));
		} else if (currentUri != null || newUri != null) {
			isIdenticalOrNull = false;
		}

		return isIdenticalOrNull;
	}

	public String getTabKeyFromNxUrl(final Uri nxUri) {
		if (nxUri == null) {
			return null;
		}

		if (nxUri.getQueryParameter("tab") != null) {
			// Lower-cased and stripped of all whitespace, so "My Schedule" and "myschedule" give
			// the same key.
			return nxUri.getQueryParameter("tab").toLowerCase().replaceAll("\\s+", "");
		} else {
			if (nxUri.toString().toLowerCase(Locale.ROOT).contains("://" + getResources().getString(R.string.cc_data_host_invitations).toLowerCase(Locale.ROOT))) {
				return getResources().getString(R.string.cc_data_host_invitations).toLowerCase(Locale.ROOT);
			}
			if (nxUri.toString().toLowerCase(Locale.ROOT).contains("://" + getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase(Locale.ROOT))) {
				return getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase(Locale.ROOT);

			}

			// Any URI without a tab parameter or a known host falls back to the activities key.
			return getResources().getString(R.string.cc_data_host_schedule_activities).toLowerCase(Locale.ROOT);
		}
	}
}
