package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnenix.bearing.R;

/**
 * Base of the event's top-level screens: besides the toolbar and the content container, a
 * navigation drawer (R.id.navigation_drawer_container) opened from the toolbar's drawer button and
 * a bottom navigation bar (R.id.bottom_navigation). A screen shown from a top-level one switches
 * the drawer button to an up button ({@link #showUpButton()}) and back ({@link #showDrawerButton()}).
 */
public abstract class BaseDrawerOrBottomNavActivity extends GuideActivity {

    @Nullable
    private DrawerLayout drawerLayout;
    @Nullable
    private ActionBarDrawerToggle drawerToggle;
    @Nullable
    private BottomNavigationView bottomNavigationView;
    private boolean showingDrawerButton;

    @Override
    protected int specifyContentViewId() {
        return R.layout.drawer_bottom_nav_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = findViewById(R.id.drawer_layout);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        if (drawerLayout != null && toolbar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.event_directory_drawer_open, R.string.event_directory_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
        showDrawerButton();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * The toolbar's navigation button opens the drawer.
     */
    public void showDrawerButton() {
        showingDrawerButton = true;
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The toolbar's navigation button goes back.
     */
    @Override
    public void showUpButton() {
        showingDrawerButton = false;
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.showUpButton();
    }

    public void showBottomNavigationView(boolean show) {
        if (bottomNavigationView != null && bottomNavigationView.getMenu().size() > 0) {
            bottomNavigationView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (showingDrawerButton && drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }
}
