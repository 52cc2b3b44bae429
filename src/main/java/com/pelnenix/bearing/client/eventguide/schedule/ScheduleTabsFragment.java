/*
 * Hosts the schedule screen's tabs: it builds a tab bar and a content frame in code and keeps one
 * child fragment for the selected tab. tabIds runs parallel to the TabLayout's positions, and
 * selectedTabId records the tab shown and is saved in the state. The first tab comes from saved
 * state, the arguments or the host of the launching Uri. It is selected before the listener is
 * attached, so showTab runs once here, or not at all when a restored child fragment is already
 * present. Each child gets a copy of this fragment's arguments.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.guide.view.AppointmentsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the schedule screen: My Schedule, the full Schedule and (with attendee appointments)
 * Appointments (the invitations, and a button for a new appointment). The "tab" argument picks the first tab shown: R.id.invitations_tab, or a tab
 * index; without it the schedule host of the launching URL decides. "filterQueryString" goes to
 * the Schedule tab.
 */
public class ScheduleTabsFragment extends Fragment {

    private static final String KEY_SELECTED_TAB = "selected_tab";

    /**
     * Index i holds the id of the tab at position i; addTab keeps the two in step, so tabs must
     * only be added through it.
     */
    private final List<Integer> tabIds = new ArrayList<>();
    private TabLayout tabLayout;
    private int selectedTabId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        tabLayout = new TabLayout(inflater.getContext());
        tabLayout.setId(R.id.schedule_tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        root.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.schedule_tab_content);
        // A height of 0 with weight 1 makes the content fill the space below the tabs.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance and this list outlive its view, so the ids are cleared before the
        // tabs are added again when the view is rebuilt.
        tabIds.clear();
        addTab(R.id.my_schedule_tab, R.string.schedule_my_schedule_tab_title);
        addTab(R.id.schedule_tab, R.string.schedule_schedule_tab_title);
        // A saved bundle without the key gives 0, which matches no tab and so falls back to the
        // first tab.
        int requested = savedInstanceState != null ? savedInstanceState.getInt(KEY_SELECTED_TAB) : getRequestedTab();
        // The Appointments tab also appears when it is asked for explicitly, even with the feature
        // turned off.
        if (ApplicationSettings.isFeatureEnabled("attendee_appointments") || requested == R.id.invitations_tab) {
            addTab(R.id.invitations_tab, R.string.profile_nav_appointments);
        }

        // An unknown request, or Appointments with no tab for it, falls back to My Schedule at
        // index 0.
        int index = tabIds.indexOf(requested);
        if (index < 0) {
            index = 0;
        }
        selectedTabId = tabIds.get(index);
        // Selected before the listener is attached, so no callback fires here; the first fragment
        // is shown explicitly below.
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
        // A restored fragment manager already holds the tab's fragment.
        if (getChildFragmentManager().findFragmentById(R.id.schedule_tab_content) == null) {
            showTab(selectedTabId);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int id = tabIds.get(tab.getPosition());
                // Skips rebuilding the fragment when the tab reported is the one already shown.
                if (id != selectedTabId) {
                    selectedTabId = id;
                    showTab(id);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void addTab(int id, int titleRes) {
        tabIds.add(id);
        // Added unselected, so adding the first tab does not select it before the requested tab is
        // picked.
        tabLayout.addTab(tabLayout.newTab().setText(titleRes).setId(id), false);
    }

    /**
     * @return the tab id asked for by the arguments: R.id.invitations_tab, an index into the tabs,
     * or the My Schedule tab when the screen was opened for My Schedule
     */
    private int getRequestedTab() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("tab")) {
            Object tab = args.get("tab");
            // The argument may be an Integer or a numeric String; any other value becomes -1 and
            // the launching Uri decides.
            int value = tab instanceof Integer ? (Integer) tab : -1;
            if (tab instanceof String) {
                try {
                    value = Integer.parseInt((String) tab);
                } catch (NumberFormatException e) {
                    value = -1;
                }
            }
            // Tab resource ids are accepted as they are; only other values are read as indices 0
            // to 2.
            if (value == R.id.invitations_tab || value == R.id.my_schedule_tab || value == R.id.schedule_tab) {
                return value;
            }
            if (value == 0) {
                return R.id.my_schedule_tab;
            }
            if (value == 1) {
                return R.id.schedule_tab;
            }
            if (value == 2) {
                return R.id.invitations_tab;
            }
        }
        // Without a usable argument, the host of the activity's data Uri picks My Schedule or
        // Appointments.
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getData() != null) {
            String host = getActivity().getIntent().getData().getHost();
            if (getString(R.string.cc_data_host_schedule_myschedule).equals(host)) {
                return R.id.my_schedule_tab;
            }
            if (getString(R.string.cc_data_host_invitations).equals(host)) {
                return R.id.invitations_tab;
            }
        }
        // The full schedule is the default.
        return R.id.schedule_tab;
    }

    private void showTab(int tabId) {
        Fragment fragment;
        // The child gets a copy of all of this fragment's arguments, including "tab" and, except
        // for My Schedule, the filter.
        Bundle args = new Bundle();
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        if (tabId == R.id.my_schedule_tab) {
            fragment = new MyScheduleListFragment();
            // The filter belongs to the full schedule only.
            args.remove("filterQueryString");
        } else if (tabId == R.id.invitations_tab) {
            // The invitations with the button for a new appointment.
            fragment = new AppointmentsFragment();
        } else {
            fragment = new ScheduleListFragment();
        }
        // The screen is titled by its tab.
        requireActivity().setTitle(tabLayout.getTabAt(tabIds.indexOf(tabId)).getText());
        fragment.setArguments(args);
        // replace keeps a single tab fragment in the frame; the commit runs later, not right away.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.schedule_tab_content, fragment)
                .commit();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated, so the same tab is shown after recreation.
        outState.putInt(KEY_SELECTED_TAB, selectedTabId);
    }
}
