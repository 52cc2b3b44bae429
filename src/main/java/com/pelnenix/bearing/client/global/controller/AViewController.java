/*
 * Base activity whose getResources returns a ResourceProxy built lazily for the screen's
 * DBContextType. Color lookups such as the action bar ones therefore resolve through the themed
 * proxy, and the proxy is closed in onDestroy. The activity also keeps the options menu to report
 * the search item's state, and keeps a retained headless fragment as a bitmap cache shared by its
 * fragments.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * Base of the app's activities. Its resources are a ResourceProxy, so colours and images follow
 * the app theme (APP context) or the open event's theme (EVENT context, see getDBContextType); it
 * shares one bitmap cache between its fragments and tells whether the toolbar search is open.
 */
public abstract class AViewController extends AppCompatActivity implements SharedBitmapsCacheInterface {
    private static final String TAG = AViewController.class.getSimpleName();
    /**
     * Fragment tag used to find the cache fragment again, including after the activity is
     * recreated.
     */
    private static final String BITMAPS_CACHE_TAG = "AViewController.bitmapsCache";

    /**
     * Built on the first getResources call and reused until onDestroy closes it.
     */
    private ResourceProxy resourceProxy;
    /**
     * Set when the menu is created; null until then.
     */
    private Menu optionsMenu;

    /** Which database's theme styles this screen: the app's by default. */
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    public Resources getResources() {
        // The platform resources are fetched on every call so the proxy always wraps the current
        // configuration.
        Resources realResources = super.getResources();
        if (resourceProxy == null) {
            try {
                resourceProxy = new ResourceProxy(realResources.getAssets(), realResources.getDisplayMetrics(),
                        realResources.getConfiguration(), this, getDBContextType());
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "getResources", "Themed resources not available", e);
                // If the proxy cannot be built, the plain resources are returned and construction
                // is tried again on the next call, because the field is still null.
                return realResources;
            }
        }
        // Refreshed each time so that after a configuration change the proxy delegates to the new
        // resources.
        resourceProxy.setRealResources(realResources);
        return resourceProxy;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /** True while the toolbar's search item (R.id.action_search) is expanded. */
    public boolean isSearchViewExpanded() {
        // Before the menu exists, or when it has no search item, the search is reported as closed.
        MenuItem searchItem = optionsMenu != null ? optionsMenu.findItem(R.id.action_search) : null;
        return searchItem != null && searchItem.isActionViewExpanded();
    }

    @ColorInt
    public int getActionBarTitleColor() {
        // Goes through getResources, so the color follows the active theme when the proxy is
        // available.
        return getResources().getColor(R.color.nav_bar_text);
    }

    @ColorInt
    public int getActionBarBackgroundColor() {
        return getResources().getColor(R.color.app_navigation_bar_color);
    }

    /** The bitmap cache kept by a retained headless fragment, so it outlives rotations. */
    @Override
    public BitmapsCacheRetainFragment getSharedBitmapsCache() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(BITMAPS_CACHE_TAG);
        // A cache fragment retained from an earlier instance of the activity is reused, keeping
        // its bitmaps.
        if (fragment instanceof BitmapsCacheRetainFragment) {
            return (BitmapsCacheRetainFragment) fragment;
        }
        if (fragmentManager.isDestroyed()) {
            // Once the fragment manager is destroyed no fragment can be added, so callers get
            // null.
            return null;
        }
        BitmapsCacheRetainFragment cache = new BitmapsCacheRetainFragment();
        // commitAllowingStateLoss lets the cache be added even after the activity's state was
        // saved; the fragment holds no state that needs saving.
        fragmentManager.beginTransaction().add(cache, BITMAPS_CACHE_TAG).commitAllowingStateLoss();
        return cache;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resourceProxy != null) {
            try {
                // ResourceProxy is closed here, once per activity; failures are only logged.
                resourceProxy.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onDestroy", "Themed resources not closed", e);
            }
        }
    }
}
