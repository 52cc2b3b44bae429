/*
 * Acts as an event's main activity. On a fresh start it picks the event from the launching intent,
 * shows the home fragment, opens any pending URL once, and may show the login prompt once per
 * event. onStart fills the navigation drawer from three item models and onStop tears them down, so
 * the models live only while the activity is visible. Badge counts are recomputed on one
 * background thread whenever watched content or local broadcasts change, then sent out as a local
 * broadcast; the observer, receiver and executor are released in onDestroy. Player actions are
 * queued while the login prompt is attached and replayed by dispatchDeferredPlayerActions.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.eventextras.EventGuideItemsModel;
import com.pelnenix.bearing.client.eventguide.eventextras.HomeItemsModel;
import com.pelnenix.bearing.client.eventguide.eventextras.MyItemsModel;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationDrawerAdapter;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemsModel;
import com.pelnenix.bearing.client.eventguide.eventextras.UriChangeObserver;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.me.view.MeActivity;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.more.MoreFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.GamificationManager;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The home of an opened event (nx://eventGuide). It shows the event's home screen (the guide
 * card feed on phones, the launch area on tablets) and opens the nx URL it may have been handed
 * in {@link #EXTRA_NX_URL_TO_OPEN_NEXT} (for example from a cc:// link or a notification).
 * Player actions raised while the login prompt is up are held back until it is closed.
 */
public class EventGuideController extends BaseDrawerOrBottomNavActivity implements ActiveEventHelper.IActiveEventContext,
        View.OnClickListener {

    /**
     * Intent extras and the fragment tag shared with callers. The home fragment tag is also how
     * showHome detects a home fragment that already exists after recreation.
     */
    public static final String EXTRA_NX_URL_TO_OPEN_NEXT = "nx_url_to_open_next";
    public static final String EXTRA_EVENT_OID = "eventOid";
    public static final String EXTRA_DATA = "com.pelnenix.extraData";
    public static final String HOME_FRAGMENT_TAG = "centerFragment";
    private static final String STATE_SELECTED_TAB = "selectedTab";
    /**
     * Name of the preferences file that records, keyed by event oid, whether the login prompt was
     * already shown for that event.
     */
    private static final String LOGIN_PROMPT_PREFERENCES = "event_guide_login_prompt";

    /**
     * Filled only while the login prompt fragment is attached, and emptied only by
     * dispatchDeferredPlayerActions. That method must be called once the prompt closes, or the
     * actions stay queued.
     */
    private final List<PlayerAction.TriggerName> deferredPlayerActions = new ArrayList<>();
    private final NavigationDrawerAdapter drawerAdapter = new NavigationDrawerAdapter();
    @Nullable
    private ExpandableListView drawerList;
    /**
     * Defaults to the home tab and is saved across recreation, so the bottom bar restores the same
     * selection.
     */
    private int selectedTab = R.id.bottom_nav_home;
    /**
     * A single thread, so badge counts run one after another and off the main thread; it is shut
     * down in onDestroy.
     */
    private final ExecutorService badgeCounter = Executors.newSingleThreadExecutor();
    @Nullable
    private ContentObserver profileBadgeObserver;
    @Nullable
    private BroadcastReceiver profileBadgeReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the drawer, badges and home are set up, because those read
        // Event.getSelectedEvent().
        selectActiveEvent(getIntent());
        if (toolbar != null) {
            // hidden gesture on the toolbar: tap, then hold the second tap, opens nx://debug
            GuideHelper.addDiagnosticTool(toolbar);
        }
        setUpDrawer();
        // Restored before setUpBottomNavigation, so the bar reselects the saved tab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, R.id.bottom_nav_home);
        }
        setUpBottomNavigation();
        watchProfileBadges();
        // Only on a first creation: this keeps the home fragment from being added twice, the
        // pending URL from reopening and the prompt from showing again after recreation.
        if (savedInstanceState == null) {
            showHome();
            openNextUrl(getIntent());
            showLoginPromptOnce();
        }
    }

    /**
     * The first time an event that offers login is opened signed out, the login prompt is shown.
     */
    private void showLoginPromptOnce() {
        Event event = Event.getSelectedEvent();
        // Returns early when no event is selected, the user is signed in, the event does not
        // enable login, or a prompt is already attached.
        if (event == null || AuthenticationHelper.isAuthenticated() || !new OpenedEvent().isLoginEnabled()
                || isLoginPromptShowing()) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences(LOGIN_PROMPT_PREFERENCES, MODE_PRIVATE);
        if (preferences.getBoolean(event.getOid(), false)) {
            return;
        }
        // The flag is written before the prompt is shown, so each event oid gets the prompt at
        // most once even if it is dismissed at once. Because the key is the oid, a different event
        // still prompts.
        preferences.edit().putBoolean(event.getOid(), true).apply();
        LoginPromptFragment.newInstance(event.getEventThumbUrl(), event.getName())
                .show(getSupportFragmentManager(), LoginPromptFragment.TAG);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    /**
     * On phones the bottom bar switches between the guide (home) and the launch items (more); its
     * third item opens the user's own screen (me).
     */
    private void setUpBottomNavigation() {
        BottomNavigationView navigation = getBottomNavigationView();
        // Tablets skip the bottom bar setup entirely and keep the splash fragment as home.
        if (navigation == null || ApplicationDelegate.isTablet()) {
            return;
        }
        Menu menu = navigation.getMenu();
        // Items are added only to an empty menu, so running this setup again does not duplicate
        // them.
        if (menu.size() == 0) {
            menu.add(Menu.NONE, R.id.bottom_nav_home, 0, R.string.bottom_nav_tab_title_home).setIcon(R.drawable.house_icon);
            menu.add(Menu.NONE, R.id.bottom_nav_more, 1, R.string.bottom_nav_tab_title_more).setIcon(R.drawable.ic_default);
            menu.add(Menu.NONE, R.id.bottom_nav_me, 2, R.string.bottom_nav_tab_title_me).setIcon(R.drawable.default_user_avatar);
        }
        navigation.setSelectedItemId(selectedTab);
        navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.bottom_nav_me) {
                // the user's own screen: their header over the Me list
                startActivity(new Intent(this, MeActivity.class));
                // Returning false keeps the current tab selected, because the Me item opens a
                // separate activity instead of switching tabs.
                return false;
            }
            // Reselecting the current tab does nothing, so its fragment and its state are kept.
            if (item.getItemId() != selectedTab) {
                showTab(item.getItemId());
            }
            return true;
        });
        showBottomNavigationView(true);
    }

    private void showTab(int tabId) {
        selectedTab = tabId;
        Fragment fragment;
        if (tabId == R.id.bottom_nav_more) {
            fragment = new MoreFragment();
        } else {
            // Any id other than More is treated as home, so selectedTab never holds an id that
            // showTab does not know.
            selectedTab = R.id.bottom_nav_home;
            fragment = ApplicationDelegate.isTablet() ? new TabletSplashFragment() : new LaunchAreaFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        // Popping the whole back stack first means a tab switch always lands on the tab's root
        // fragment, with nothing of the previous tab left to go back to.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.container, fragment, HOME_FRAGMENT_TAG)
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current so later reads see the new extras. The event is
        // selected before the URL opens, so the URL opens with the new event in place.
        setIntent(intent);
        selectActiveEvent(intent);
        openNextUrl(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Event event = Event.getSelectedEvent();
        if (event != null && !TextUtils.isEmpty(event.getName())) {
            setTitle(event.getName());
        }
        // Called even when the event is null; startDrawerModels returns early in that case and the
        // drawer stays empty.
        startDrawerModels(event);
        if (event != null) {
            // beacon monitoring follows the opened event (and is reprogrammed on every return to the foreground)
            BeaconMonitoringService.startService(this, "eventGuide", event);
        }
    }

    @Override
    protected void onStop() {
        // Models are stopped before the superclass call, and the adapter is then given an empty
        // list so no stopped model stays attached.
        stopDrawerModels();
        super.onStop();
    }

    /**
     * The drawer lists the event's home, its launch items and the user's own items.
     */
    private void setUpDrawer() {
        ViewGroup container = findViewById(R.id.navigation_drawer_container);
        // Layouts without a drawer container leave drawerList null, which also makes
        // startDrawerModels a no-op.
        if (container == null) {
            return;
        }
        drawerList = new ExpandableListView(this);
        drawerList.setId(R.id.navigation_drawer_list);
        drawerList.setGroupIndicator(null);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Groups without a header cannot be toggled. Returning true consumes the click so the
            // list does not toggle them on its own.
            if (!drawerAdapter.hasHeader(groupPosition)) {
                return true;
            }
            NavigationItemsModel model = drawerAdapter.getGroup(groupPosition);
            // The view is toggled and the model is told about it, so the model can report the same
            // state through getExpandedState when the drawer is next filled.
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
                model.onCollapsed();
            } else {
                parent.expandGroup(groupPosition);
                model.onExpanded();
            }
            return true;
        });
        drawerList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // The child may be null; openDrawerItem then only closes the drawer.
            openDrawerItem(drawerAdapter.getGroup(groupPosition), drawerAdapter.getChild(groupPosition, childPosition));
            return true;
        });
        container.addView(drawerList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void startDrawerModels(@Nullable Event event) {
        if (drawerList == null || event == null) {
            return;
        }
        // One content observer and one broadcast manager are shared by the guide-items and
        // my-items models.
        UriChangeObserver uriChangeObserver = new UriChangeObserver(getContentResolver());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        List<NavigationItemsModel> models = new ArrayList<>();
        models.add(new HomeItemsModel(getResources(), event));
        models.add(new EventGuideItemsModel(getResources(), event, uriChangeObserver, broadcastManager));
        models.add(new MyItemsModel(getResources(), event, uriChangeObserver, broadcastManager));
        // The models are set on the adapter before being populated, so the group indices used
        // below match positions in this list.
        drawerAdapter.setModels(models);
        for (int i = 0; i < models.size(); i++) {
            models.get(i).populateItems();
            // Headerless groups are always expanded, since they cannot be opened by a tap; the
            // rest follow the model's remembered state. For example, a headerless group 0 is
            // expanded whatever its getExpandedState says.
            if (!drawerAdapter.hasHeader(i) || models.get(i).getExpandedState()) {
                drawerList.expandGroup(i);
            } else {
                drawerList.collapseGroup(i);
            }
        }
    }

    private void stopDrawerModels() {
        // Iterates over a copy, so a model that changes the adapter's list during onStop does not
        // disturb the loop.
        for (NavigationItemsModel model : new ArrayList<>(drawerAdapter.getModels())) {
            model.onStop();
        }
        drawerAdapter.setModels(Collections.emptyList());
    }

    private void openDrawerItem(NavigationItemsModel model, @Nullable JSONObject item) {
        // The drawer closes on every child tap, even when the item is null or has no target.
        closeDrawer();
        if (item == null) {
            return;
        }
        // Launch items are resolved through the guide model by oid. If none is found, the item
        // falls through to its URL below.
        if (item.optBoolean("launch_item") && model instanceof EventGuideItemsModel) {
            LaunchItem launchItem = ((EventGuideItemsModel) model).getLaunchItem(item.optString("oid"));
            if (launchItem != null) {
                NavigationHelper.navigateToMoreListItem(AccessHandler.get(this), launchItem);
                return;
            }
        }
        String nxUrl = item.optString("nxurl");
        // The home URL switches to the home tab in place instead of navigating. showTab runs
        // first, so when setSelectedItemId fires the listener, selectedTab already equals home and
        // the fragment is not replaced a second time. The bar is synced only when it has items,
        // which is only on phones.
        if ("nx://home".equals(nxUrl)) {
            showTab(R.id.bottom_nav_home);
            BottomNavigationView navigation = getBottomNavigationView();
            if (navigation != null && navigation.getMenu().size() > 0) {
                navigation.setSelectedItemId(R.id.bottom_nav_home);
            }
            return;
        }
        if (!TextUtils.isEmpty(nxUrl)) {
            NavigationHelper.navigateToUrl(this, nxUrl);
        }
    }

    /**
     * Keeps the badges of the Me list (messages, appointments, contacts) live while the event is
     * open: a change of the counted items is broadcast as com.pelnenix.profileBadgesUpdate.
     */
    private void watchProfileBadges() {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        // The observer runs on the main looper; updateProfileBadges then moves the counting onto
        // the background executor.
        profileBadgeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                updateProfileBadges();
            }
        };
        ContentResolver resolver = getContentResolver();
        // The true flag also reports changes to descendant URIs, so a change to any single
        // contact, invitation or invitee row triggers a recount.
        resolver.registerContentObserver(EventContentProvider.buildEntityUri(event, "contacts").build(), true, profileBadgeObserver);
        resolver.registerContentObserver(EventContentProvider.buildListUri(event, "invitations").build(), true, profileBadgeObserver);
        resolver.registerContentObserver(EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build(), true, profileBadgeObserver);
        profileBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateProfileBadges();
                // Both the unread-messages and the user-updated broadcasts trigger a recount; only
                // the user-updated one also merges the anonymous player.
                if ("com.pelnenix.userUpdated".equals(intent.getAction())) {
                    // a log-in: the event's anonymous game player becomes the user's
                    GamificationManager.mergeAnonymousPlayer(Event.getSelectedEvent());
                }
            }
        };
        // Registered with the application-context local broadcast manager, so only in-process
        // broadcasts arrive. It must be unregistered through that same manager, as onDestroy does.
        IntentFilter filter = new IntentFilter("com.pelnenix.unreadMessages");
        filter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(profileBadgeReceiver, filter);
    }

    private void updateProfileBadges() {
        // The event is read on the calling thread and captured, so the background count uses the
        // event that was selected when the change arrived.
        final Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        // the counts read the event database
        badgeCounter.execute(() -> {
            Intent update = new Intent("com.pelnenix.profileBadgesUpdate");
            // The messaging and appointments extras are added only when the event offers those
            // features, so receivers find them missing otherwise; the contacts count is always
            // sent.
            if (event.isMessagingEnabled()) {
                update.putExtra("messaging_badge", PendingNotificationsCount.aggregate());
            }
            if (NavigationHelper.showMyAppointments(event)) {
                update.putExtra("appointments_badge", Invitation.getBadgeCount());
            }
            update.putExtra("contacts_badge", new ContactsModel().getPendingContactsCount());
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(update);
        });
    }

    @Override
    protected void onDestroy() {
        // Both were created only if an event was selected during onCreate, hence the null checks.
        if (profileBadgeObserver != null) {
            getContentResolver().unregisterContentObserver(profileBadgeObserver);
        }
        if (profileBadgeReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(profileBadgeReceiver);
        }
        // shutdown lets an already queued count finish but accepts no new tasks, so any later
        // execute call would be rejected.
        badgeCounter.shutdown();
        super.onDestroy();
    }

    /**
     * A launch button of the tablet home (its tag is its launch item) opens the item's screen.
     */
    @Override
    public void onClick(View view) {
        // Views without a launch-item tag are ignored.
        if (view.getTag() instanceof LaunchItem) {
            NavigationHelper.navigateToMoreListItem(AccessHandler.get(this), (LaunchItem) view.getTag());
        }
    }

    /**
     * The event handed in (directly or inside the extra data bundle) becomes the selected event.
     */
    private void selectActiveEvent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Event event = null;
        // Reading a parcelable can throw on a malformed extra. Any runtime failure is treated as
        // no event, so the oid lookup below still gets a chance.
        try {
            event = intent.getParcelableExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT);
            if (event == null) {
                Bundle extraData = intent.getBundleExtra(EXTRA_DATA);
                if (extraData != null) {
                    event = extraData.getParcelable(ActiveEventHelper.EXTRA_ACTIVE_EVENT);
                }
            }
        } catch (RuntimeException e) {
            event = null;
        }
        // With no parcelled event, falls back to looking up the stored event by its oid.
        if (event == null) {
            String eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
            if (!TextUtils.isEmpty(eventOid)) {
                event = Event.findFirstByOid(Event.class, eventOid);
            }
        }
        // setSelectedEvent is skipped when that oid is already the selected one.
        if (event != null && !TextUtils.equals(event.getOid(), Event.getSelectedEventOid())) {
            Event.setSelectedEvent(event);
        }
    }

    private void showHome() {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already tagged as home, such as one restored by the fragment manager, is kept
        // as it is.
        if (fm.findFragmentByTag(HOME_FRAGMENT_TAG) != null) {
            return;
        }
        Fragment home = ApplicationDelegate.isTablet() ? new TabletSplashFragment() : new LaunchAreaFragment();
        fm.beginTransaction()
                .replace(R.id.container, home, HOME_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Opens the nx URL this controller was asked to show next, once.
     */
    private void openNextUrl(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String nxUrl = intent.getStringExtra(EXTRA_NX_URL_TO_OPEN_NEXT);
        // The extra is removed right after it is read, so a later read of the same intent cannot
        // open the URL twice.
        intent.removeExtra(EXTRA_NX_URL_TO_OPEN_NEXT);
        // The home and event-guide URLs lead to this screen itself, so they are dropped instead of
        // navigated to.
        if (TextUtils.isEmpty(nxUrl) || "nx://home".equals(nxUrl) || "nx://eventGuide".equals(nxUrl)) {
            return;
        }
        NavigationHelper.navigateToUrl(this, nxUrl);
    }

    private boolean isLoginPromptShowing() {
        return getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG) != null;
    }

    @Override
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        // While the prompt is attached, actions are queued in arrival order instead of registered.
        if (isLoginPromptShowing()) {
            deferredPlayerActions.add(triggerName);
            return;
        }
        super.registerPlayerAction(triggerName);
    }

    /**
     * Registers the player actions held back while the login prompt was showing.
     */
    public void dispatchDeferredPlayerActions() {
        // The queue is copied and cleared first, so each queued action is dispatched once, in the
        // order queued. The superclass is called directly, so the prompt check is bypassed.
        List<PlayerAction.TriggerName> actions = new ArrayList<>(deferredPlayerActions);
        deferredPlayerActions.clear();
        for (PlayerAction.TriggerName action : actions) {
            super.registerPlayerAction(action);
        }
    }
}
