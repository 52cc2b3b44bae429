/*
 * Hosts a tab strip, a pager with one or two pages and a floating post button. onCreate fixes the
 * page count (two when the social wall feature is on, otherwise one, with a saved count preferred)
 * and picks the starting tab from the arguments, else from the stored last-viewed setting.
 * onViewCreated builds the pager, sends button clicks to the current page's post action and
 * restores a saved tab. The button shows only while the first page is selected and the user may
 * use the feed; this is checked again on page selection, idle scrolling and onStart. onPause
 * stores the selected tab in the setting that a fresh onCreate reads back, and the adapter logs a
 * page view each time the primary page changes.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.util.StyleManager;
import com.google.android.material.tabs.TabLayout;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Observable;
import java.util.Observer;

@Instrumented
public class ActivityFeedTabsFragment extends ThemeUpdateableFragment implements Observer {
    private TabLayout tabs;
    private ViewPager pager;
    private ActivityFeedPagerAdapter adapter;
    private StyledFloatingActionButton fab;
    private int tabPosition = -1; // -1 represents undefined
    /**
     * Set in onCreate, which runs before onViewCreated passes it to the adapter; the adapter keeps
     * it as its fixed page count.
     */
    private int totalPageCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = (TabLayout) view.findViewById(R.id.activity_feed_tabs);
        // The child fragment manager makes the pages children of this fragment, which
        // onActivityResult relies on when it looks them up by tag.
        adapter = new ActivityFeedPagerAdapter(getChildFragmentManager(), totalPageCount);
        pager = (ViewPager) view.findViewById(R.id.activity_feed_pager);
        fab   = (StyledFloatingActionButton) view.findViewById(R.id.list_floating_action_button);

        // Check whether the fab needs to be updated every time a new view is created for this fragment
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        // Before the adapter has set a primary page, getCurrentFragment() is null and the
        // instanceof check makes the click do nothing.
        fab.setOnClickListener(view12 -> {
            if (adapter.getCurrentFragment() instanceof ActivityFeedPostHandler) {
                ((ActivityFeedPostHandler) adapter.getCurrentFragment()).post();
            }
        });
        // Uses the tabPosition chosen in onCreate, since the pager has not yet reported a
        // selection.
        updateFloatingActionButton();

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabPosition = position;
                updateFloatingActionButton();
            }

            @Override
            public void onPageScrolled(int position, float slideoffset, int slideOffsetInPX) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Idle on page 0 re-checks the button and breaks. Idle on any other page
                        // has no break and falls through to hide(), so the button stays hidden
                        // there, as it does during any drag or settle.
                        if (pager.getCurrentItem() == 0) {
                            updateFloatingActionButton();
                            break;
                        }
                    case ViewPager.SCROLL_STATE_SETTLING:
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        fab.hide();
                        break;
                }

            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // The tabs take their labels from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);
        // With one page the tab strip is hidden and only the activity feed is shown.
        if (totalPageCount == 1){
            tabs.setVisibility(View.GONE);
        }

        // A saved selection overrides the one from onCreate; onSaveInstanceState writes this key
        // from the selected tab.
        if (savedInstanceState != null && savedInstanceState.containsKey("tab_position")) {
            tabPosition = savedInstanceState.getInt("tab_position");
        }
        // Clamps to the last page, e.g. a saved 1 with one page becomes 0.
        if (tabPosition >= totalPageCount){
            tabPosition = totalPageCount -1;
        }
        pager.setCurrentItem(tabPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment keeps its earlier page count, and falls back to the feature check
        // when the key is missing.
        if (savedInstanceState == null)
            totalPageCount = isSocialWallEnabled() ? 2 : 1;
        else
            totalPageCount = savedInstanceState.getInt("totalPageCount",isSocialWallEnabled() ? 2 : 1);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Open the last tab when notifications were requested
            if("notifications".equals(arguments.getString("fragment"))){
                tabPosition = totalPageCount - 1;
            } else {
                // A missing argument leaves -1, so the stored last-viewed setting below is
                // consulted.
                tabPosition = arguments.getInt("tab_position", -1);
            }
        }
        if (tabPosition == -1) {
            // This setting is written in onPause; with none stored the first tab is used, and a
            // stored 1 with only one page is clamped to 0.
            final String tabPositionStr = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(tabPositionStr)) {
                tabPosition = Integer.parseInt(tabPositionStr);
            } else {
                tabPosition = 0;
            }
            if (tabPosition >= totalPageCount){
                tabPosition = totalPageCount -1;
            }
        }
    }

    private boolean isSocialWallEnabled(){
        return new OpenedEvent().isFeatureEnabled(Event.Feature.SOCIAL_WALL);
    }

    /**
     * True when sharing is disabled or the user is blocked, or when the user is not logged in and
     * login is required both by the event feature and by the app setting.
     */
    private boolean isActivityFeedDisabledForUser() {
        return SocialSharingHandler.isSharingDisabledOrUserBlocked() ||
                (!AuthenticationHelper.isAuthenticated() &&
                        (Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN) &&
                                ApplicationSettings.isFeatureEnabled("activity_feed_require_login")));
    }

    private void updateFloatingActionButton() {
        if (tabPosition == 0 && !isActivityFeedDisabledForUser()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Elevation is turned off while this screen is started and turned back on in onStop.
        ElevationUtility.setToolbarElevation(getActivity(), false);

        // Inside the event guide the title is the selected event's name and stays unchanged when
        // no event is selected; elsewhere it is the fixed feed title.
        if (getActivity() instanceof EventGuideController) {
            Event event = com.pelnenix.bearing.client.model.Event.getSelectedEvent();
            if (event != null) {
                getActivity().setTitle(event.getName());
            }
        } else {
            getActivity().setTitle(getResources().getString(R.string.activity_feed_title));
        }

        // Registration is paired with the unregistration in onStop; update() does nothing with the
        // notifications it receives.
        Notification.registerStateChangeObserver(this);
        updateFloatingActionButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    protected void updateTheme() {
        // The host activity must be an AViewController; a null activity skips theming, and a null
        // tab strip (view not built yet) skips the colors.
        AViewController viewController = (AViewController) getActivity();

        if (viewController != null) {
            int textColor = viewController.getActionBarTitleColor();
            int backgroundColor = viewController.getActionBarBackgroundColor();
            if (tabs != null) {
                // Unselected tabs use the title color at 70% alpha and the selected tab uses it at
                // full strength.
                tabs.setTabTextColors(StyleManager.applyAlpha(textColor, 0.7f), textColor);
                tabs.setBackgroundColor(backgroundColor);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(tabs != null){
            // Skipped before the view exists; onViewCreated reads this value back as the tab to
            // restore.
            outState.putInt("tab_position", tabs.getSelectedTabPosition());
        }
        outState.putInt("totalPageCount",totalPageCount);
    }

    @Override
    public void onPause() { 
        super.onPause();
        if(tabs !=null){
            // The selected position is read on the main thread and passed in as params[0]; the
            // background write is skipped if the fragment has been detached by then.
            new AsyncTask<Integer, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Integer... params) {
                    if(getActivity() != null){
                        EventSetting.saveSettingValueForName(String.valueOf(params[0]), "lastTabViewedInEventCompass", true);
                    }
                    return 0;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabs.getSelectedTabPosition());
        }
    }

    // The adapter is a child fragment adapter, so the result has to be forwarded to the current child fragment.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Builds the tag FragmentPagerAdapter gives its pages, "android:switcher:<pager id>:<item
        // id>", where the default item id is the position, to find the fragment of the current
        // page.
        Fragment childFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + adapter.getItemId(pager.getCurrentItem()));
        if(childFragment != null){
            childFragment.onActivityResult(requestCode,resultCode,data);
        }
        // The result is also passed to the normal handling after forwarding.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Builds the pages and tracks the primary one so the post button and page-view logging know
     * which page is shown.
     */
    private class ActivityFeedPagerAdapter extends FragmentPagerAdapter {
        public final int PAGE_COUNT;
        private Fragment currentFragment;

        public ActivityFeedPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            PAGE_COUNT = pageCount;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Position 0 is the activity feed; any other position is the social wall.
            if (position == 0) {
                return new ActivityFeedFragment();
            } else {
                return new SocialWallFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0){
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_event_feed_title);
            } else {
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_social_wall_title);
            }
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // setPrimaryItem is called many times during layout; comparing the object makes the
            // tracking below run once for each change of primary page.
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
                // The player action is recorded for the activity feed page inside a GuideActivity.
                if(getActivity() instanceof GuideActivity && currentFragment instanceof ActivityFeedFragment && position == 0) {
                    ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ACTIVITY_FEED);
                }

                TrackedParameterMap params = new TrackedParameterMap();

                final String AnalyticsPathFormat = "%s > %s";

                String viewTitle;

                // The first page logs "<nav title> > <all activity title>"; the other page uses
                // its tab label in place of the second part.
                if (position == 0) {
                    viewTitle = String.format(
                            AnalyticsPathFormat,
                            getResources().getString(R.string.side_nav_my_items_activity_feed),
                            getResources().getString(R.string.activity_feed_all_activity_title));
                } else {
                    viewTitle = String.format(
                            AnalyticsPathFormat,
                            getResources().getString(R.string.side_nav_my_items_activity_feed),
                            getPageTitle(position));
                }

                params.put(TrackedParameterType.VIEW_TITLE, viewTitle);

                // The page view is logged with this fragment's arguments and the view title built
                // above.
                AnalyticsEngine.pageViewed(
                        TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), params);
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
