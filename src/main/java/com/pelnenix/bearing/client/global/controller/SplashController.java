/*
 * Shows the splash for 1.5 seconds of visible time and then hands over to the event guide.
 * onCreate builds a full-screen ImageView with the action bar colour as background and fills it
 * with the themed image for the device and orientation. onResume schedules openGuide on the main
 * handler and onPause cancels it, so the timer runs only while the screen is in front and restarts
 * from zero on each resume. openEventGuide copies the extras, starts the event's retry task and
 * analytics session, opens the guide with a fade and finishes the splash.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.net.httpclient.HttpRetryTask;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * The event's splash screen, shown when an event is opened (extra "com.pelnenix.activeEvent"):
 * the splash image of the event theme (phone 16x9, or tablet 4x3 in the current orientation), then
 * the event guide, which gets the same extras; the event's session (request retries, analytics)
 * starts then. Opened as nx://eventSplashForScreenShots it stays on the splash.
 */
public class SplashController extends AViewController {
    private static final String TAG = SplashController.class.getSimpleName();
    /**
     * Counted from each onResume, not from creation.
     */
    private static final long SPLASH_DURATION_MS = 1500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in onPause matches what onResume posted.
     */
    private final Runnable openGuide = this::openEventGuide;

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splashView = new ImageView(this);
        splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background colour shows wherever no image is set, for instance when the lookup
        // fails.
        splashView.setBackgroundColor(getActionBarBackgroundColor());
        setContentView(splashView);
        showSplashImage(splashView);
    }

    private void showSplashImage(ImageView splashView) {
        String key;
        // Tablets choose by the orientation at creation time, so landscape gives
        // tablet_4x3_landscape_splash; phones always use the 16x9 key.
        if (ApplicationDelegate.isTablet()) {
            key = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "tablet_4x3_landscape_splash" : "tablet_4x3_portrait_splash";
        } else {
            key = "phone_16x9_splash";
        }
        try {
            JSONObject image = ResourceProxy.getThemedImageJsonForKey(key);
            Resources resources = getResources();
            // A missing image, or resources that are not themed, leave the plain background
            // without raising an error.
            if (image != null && resources instanceof IThemedResources) {
                Drawable drawable = ((IThemedResources) resources).getDrawable(new ThemedLoadable(image), splashView);
                if (drawable != null) {
                    splashView.setImageDrawable(drawable);
                }
            }
        } catch (RuntimeException e) {
            // A failing lookup is only logged, and the splash still goes on to the guide.
            CCLogger.error(TAG, "showSplashImage", "No splash image for " + key, e);
        }
    }

    private boolean isForScreenShots() {
        Uri data = getIntent().getData();
        return data != null && "eventSplashForScreenShots".equals(data.getHost());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In screenshot mode nothing is scheduled, so the splash never leaves by itself.
        if (!isForScreenShots()) {
            handler.postDelayed(openGuide, SPLASH_DURATION_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending hand-over, so leaving the screen before the delay ends never opens the
        // guide behind it.
        handler.removeCallbacks(openGuide);
    }

    private void openEventGuide() {
        // Skips the hand-over when the screen is already closing, for instance when the user
        // backed out just as the delay ended.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, EventGuideController.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A missing active event is only logged; the guide still starts with whatever extras were
        // copied.
        if (!intent.hasExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT)) {
            CCLogger.warn(TAG, "openEventGuide: no active event handed in, the selected event is opened");
        }
        // The session steps are skipped when no event is found, or when the event has no oid.
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null && !TextUtils.isEmpty(event.getOid())) {
            // The event's session starts here: stored requests of the event are retried from now
            // on, and the session start is logged (analytics never stops the event opening).
            HttpRetryTask.startRetryTask(event.getOid());
            try {
                AnalyticsEngine.logEventSessionStarted(event);
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "openEventGuide", "Session start not logged", e);
            }
        }
        startActivity(intent);
        // Must follow startActivity to apply to that transition; finish then removes the splash
        // from the back stack, so going back from the guide does not return here.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
