package com.pelnenix.bearing.widget;

import com.pelnenix.bearing.R;

import java.lang.ref.WeakReference;

/**
 * Handler (delegate) to a {@link android.view.Menu} item selection from Menu options.
 *
 * The expectation is that this {@link #handleMenuItemSelection(int itemId)} method will be called
 * by the implementing class on its
 * {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)} method.
 */
public class MenuItemSelectionHandler
{
    /**
     * Only a weak reference is held, so this handler does not keep the actions owner alive.
     */
    private final WeakReference<MenuItemSelectionActions> actionsRef;

    /**
     * Initialize with the actions that this handler delegates to.
     * @param actions {@link MenuItemSelectionActions} instance to hold a weak reference to
     */
    public MenuItemSelectionHandler(final MenuItemSelectionActions actions)
    {
        actionsRef = new WeakReference<>(actions);
    }

    /**
     * Performs the action mapped to the given menu item.
     *
     * @param itemId The menu item ID
     * @return true if the menu item is handled
     */
    public boolean handleMenuItemSelection(int itemId) {
        final MenuItemSelectionActions actions = actionsRef.get();
        // Once the actions owner has been collected, every selection is reported as unhandled.
        if (actions == null) {
            return false;
        }
        boolean result = true;
        if (itemId == R.id.action_signin) {
            actions.logIn();
        } else if (itemId == R.id.action_signout) {
            actions.logOut();
        } else if (itemId == R.id.action_profile_setting) {
            actions.showProfileSettings();
        } else if (itemId == R.id.action_my_badge) {
            actions.showMyBadge();
        } else if (itemId == R.id.action_diagnostic_tools) {
            actions.showDiagnosticTool();
        } else if (itemId == R.id.action_settings) {
            actions.showSettings();
        } else {
            // not handled here.
            result = false;
        }

        return result;
    }

    /**
     * Interface for the callbacks for the actions mapped to the {@link android.view.Menu} items.
     */
    public interface MenuItemSelectionActions
    {
        /** Signing in. */
        void logIn();

        /** Signing out. */
        void logOut();

        /** Showing the profile settings. */
        void showProfileSettings();

        /** Showing the badge. */
        void showMyBadge();

        /** Showing the diagnostic tool screen. */
        void showDiagnosticTool();

        /** Showing the settings screen. */
        void showSettings();

        /** Returns the user to the all events list. */
        void backToAllEvents();
    }
}
