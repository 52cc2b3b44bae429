/*
 * Base activity that installs an optional toolbar as the support action bar, keeps toolbar and
 * status bar colors in step with the current theme, and passes search expand and collapse events
 * to registered delegates. onCreate sets the layout and toolbar, then hides the up button. onStart
 * themes the window and registers a local receiver for theme-update broadcasts, and onStop
 * unregisters it, so theme refreshes only arrive while the activity is visible. showUpButton and
 * showCancelButton switch the navigation button between an up arrow and a close icon, sharing the
 * isNavIconChanged flag. Theming steps return early when the layout holds no toolbar.
 */
package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.view.util.CCToolbar;
import com.pelnenix.view.util.MenuStyleHelper;
import com.pelnenix.view.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is to be subclassed by any activities requiring Toolbar, providing back button,
 * SearchView, and overflow menu option.
 */
public abstract class BaseToolbarActivity extends AViewController {
    /**
     * Null when the layout has no view with R.id.toolbar; initActionBar and themeToolbar check for
     * that before using it.
     */
    protected CCToolbar toolbar;

    /**
     * Notified in insertion order on each search expand or collapse; addExpandSearchDelegate keeps
     * a delegate from being listed twice.
     */
    private List<ExpandSearchDelegate> expandDelegates = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * Set once showCancelButton has replaced the navigation icon with the close icon; showUpButton
     * reads it and clears it.
     */
    private boolean isNavIconChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With 0 the content view is not set here, so the toolbar lookup in initActionBar only
        // finds a toolbar if some content view is already in place.
        if (specifyContentViewId() != 0) {
            setContentView(specifyContentViewId());
        }
        initActionBar();
        // The up button starts hidden; subclasses call showUpButton or showCancelButton when they
        // need a navigation button.
        hideUpButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateTheme();
        // A new receiver is built on every start, and onStop unregisters it, so registration is
        // paired with visibility.
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            // Unregister since the activity is no longer visible
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            //noinspection ConstantConditions
            if (instance != null) {
                instance.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * The layout of the screen (with the R.id.toolbar toolbar); 0 leaves the content to the subclass.
     */
    protected int specifyContentViewId() {
        return 0;
    }

    /**
     * Gets the database context type used by this activity.
     *
     * @return The event database context.
     */
    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consume the MENU key up event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the key, so super.onKeyUp never handles the MENU key up
            // event.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        themeToolbar();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The listener is attached on every prepare; both callbacks return true, which lets
            // the search item actually expand and collapse.
            MenuItemCompat.setOnActionExpandListener(searchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            BaseToolbarActivity.this.onExpandSearchView(item);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            BaseToolbarActivity.this.onCollapseSearchView(item);
                            return true;
                        }
                    }
            );
        }

        themeToolbar();
        return true;
    }

    protected void initActionBar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the theme-update action is handled: color values are refreshed across the
                // whole decor view before the status bar and toolbar are re-tinted.
                switch (intent.getAction()) {
                    case "com.pelnenix.themeUpdated":
                        StyleManager.refreshColorValues(getWindow().getDecorView());
                        BaseToolbarActivity.this.updateTheme();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.themeUpdated");

        // Register theme update receiver
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        //noinspection ConstantConditions
        if (instance != null) {
            instance.registerReceiver(receiver, filter);
        }
    }

    protected void updateTheme() {
        tintStatusColor();
        themeToolbar();
    }

    protected void onExpandSearchView(MenuItem item) {
        themeToolbar();
        for (ExpandSearchDelegate expandSearchDelegate : expandDelegates) {
            expandSearchDelegate.onExpandSearchView(item);
        }
    }

    protected void onCollapseSearchView(MenuItem item) {
        for (ExpandSearchDelegate expandSearchDelegate : expandDelegates) {
            expandSearchDelegate.onCollapseSearchView();
        }
    }

    private void themeToolbar() {
        if (toolbar == null) {
            return;
        }

        toolbar.updateTheme(this, getActionBarTitleColor(), getActionBarBackgroundColor());
    }

    public interface ExpandSearchDelegate {
        void onCollapseSearchView();

        void onExpandSearchView(MenuItem item);
    }

    public void hideUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void showUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);

        // After a cancel button, up display is first turned off and then turned on again below, so
        // the setting is applied as a change rather than as a repeat of the current value.
        if (isNavIconChanged) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            isNavIconChanged = false;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    public void showCancelButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_close);
        // The spoken description depends on which activity launched this one; see
        // getContentDescription.
        toolbar.setNavigationContentDescription(getContentDescription());

        isNavIconChanged = true;

        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    public CharSequence getContentDescription() {
        // If this activity was launched from ScheduleActivity display cancel filtered search
        if (getCallingActivity() != null &&
                getCallingActivity().getClassName().equals(ScheduleActivity.class.getName())) {
            return getString(R.string.description_cancel_filtered_search);
        }
        return getString(R.string.universal_cancel);
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        // Skipping duplicates keeps one delegate from being called twice for a single expand or
        // collapse.
        if (expandDelegates.contains(delegate)) {
            return;
        }

        expandDelegates.add(delegate);
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandDelegates.remove(delegate);
    }

    /**
     * Adjusts the {@link Window#setStatusBarColor(int)} value.
     * Only applicable for SDK 21+.
     */
    protected void tintStatusColor() {
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Darken or lighten status bar color.
        @ColorInt int color = getActionBarBackgroundColor();
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        // Value and saturation each move by 0.1 toward the middle of their range: a value of 0.5
        // becomes 0.6, while 0.9 becomes 0.8, so both stay between 0 and 1 and the status bar
        // differs visibly from the toolbar.
        hsv[2] = hsv[2] < 0.8f ? hsv[2] + 0.1f : hsv[2] - 0.1f;
        hsv[1] = hsv[1] < 0.8f ? hsv[1] + 0.1f : hsv[1] - 0.1f;
        color = Color.HSVToColor(hsv);

        // The window must draw the system bar backgrounds for setStatusBarColor to take effect,
        // and the translucent-status flag was cleared above so it does not override the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
