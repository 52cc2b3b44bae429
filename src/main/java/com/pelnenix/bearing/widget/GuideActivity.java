package com.pelnenix.bearing.widget;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * Base of the screens of an opened event: a toolbar (R.id.toolbar) and a content container
 * (R.id.container) that subclasses fill. Opened with an nx URL whose Fragment has no screen of its
 * own ({@link IntentBuilder#EXTRA_FRAGMENT_CLASS}), it shows that Fragment itself. It carries the
 * account and overflow menu actions of the guide (log in and out, profile, badge, diagnostics,
 * settings, back to the event directory). While one shows, the event's data is kept in sync.
 */
public class GuideActivity extends BaseGameActivity implements MenuItemSelectionHandler.MenuItemSelectionActions,
        ActiveEventHelper.IActiveEventContext {
    private static final String TAG = GuideActivity.class.getSimpleName();
    private static final String CONTENT_FRAGMENT_TAG = "guide_content_fragment";

    private MenuItemSelectionHandler menuItemSelectionHandler;
    @Nullable
    private Menu guideMenu;

    @Override
    protected int specifyContentViewId() {
        return R.layout.guide_activity_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuItemSelectionHandler = new MenuItemSelectionHandler(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        showUpButton();
        if (savedInstanceState == null) {
            showFragmentFromIntent(getIntent());
        }
    }

    /**
     * Shows the Fragment named by the intent (IntentBuilder.EXTRA_FRAGMENT_CLASS), with the intent
     * extras as its arguments.
     */
    private void showFragmentFromIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String fragmentClassName = intent.getStringExtra(IntentBuilder.EXTRA_FRAGMENT_CLASS);
        if (TextUtils.isEmpty(fragmentClassName)) {
            return;
        }
        try {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), fragmentClassName);
            if (intent.getExtras() != null) {
                fragment.setArguments(new Bundle(intent.getExtras()));
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, CONTENT_FRAGMENT_TAG)
                    .commit();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "Cannot show " + fragmentClassName + ": " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the user may have logged in or out on another screen
        if (guideMenu != null) {
            showGuideMenuItems(guideMenu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guide_activity_menu, menu);
        guideMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        showGuideMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Log in or log out as the user's state says; profile and badge for a signed-in user (the badge where the
     * event has it, as in the Me list); settings where the event offers them.
     */
    private void showGuideMenuItems(Menu menu) {
        boolean signedIn = AuthenticationHelper.isAuthenticated();
        Event event = Event.getSelectedEvent();
        showMenuItem(menu, R.id.action_signin, !signedIn);
        showMenuItem(menu, R.id.action_signout, signedIn);
        showMenuItem(menu, R.id.action_profile_setting, signedIn);
        showMenuItem(menu, R.id.action_my_badge, signedIn && event != null && event.featureEnabled(Event.Feature.MY_BADGE));
        showMenuItem(menu, R.id.action_settings, NavigationHelper.showSettings(event));
    }

    private static void showMenuItem(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (menuItemSelectionHandler != null && menuItemSelectionHandler.handleMenuItemSelection(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return whether the device shows the tablet layouts
     */
    public boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    public void setActionBarTitle(@Nullable String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Hides the small busy indicator in the toolbar.
     */
    public void hideProgressBarIndeterminateOnActionBar() {
        View progress = findViewById(R.id.toolbar_progress_indicator);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the small busy indicator in the toolbar.
     */
    public void showProgressBarIndeterminateOnActionBar() {
        View progress = findViewById(R.id.toolbar_progress_indicator);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /* MenuItemSelectionActions */

    @Override
    public void logIn() {
        AuthenticationHelper.redirectActivityToLoginPage(this, true, false);
    }

    @Override
    public void logOut() {
        AuthenticationHelper.logOut(this, this::invalidateOptionsMenu);
    }

    @Override
    public void showProfileSettings() {
        new IntentBuilder().showProfileSettings(Event.getSelectedEventOid(), null, this);
    }

    @Override
    public void showMyBadge() {
        NavigationHelper.navigateToUrl(this, "nx://myBadge");
    }

    @Override
    public void showDiagnosticTool() {
        NavigationHelper.navigateToUrl(this, "nx://" + getString(R.string.cc_data_host_debug));
    }

    @Override
    public void showSettings() {
        NavigationHelper.navigateToUrl(this, "nx://settings");
    }

    @Override
    public void backToAllEvents() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://eventDirectory");
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
