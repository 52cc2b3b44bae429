/*
 * Application subclass that stores itself in a static field at creation and serves as the context
 * and feature facade for static helpers. Lifecycle callbacks count started activities; the 0-to-1
 * and 1-to-0 transitions start and stop analytics. They also keep weak references to the attached
 * and resumed activities, which showDialog uses as targets. Every start, resume and stop is passed
 * to SyncCounter. Analytics start-up failures are logged rather than thrown, and the start-up task
 * runs on its own thread.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.KeyStoreHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The app's Application. It is the context the whole app reaches through getContext(). At launch
 * it starts analytics and runs the start-up work (storage, hosts); it tracks which activities are
 * visible (foreground state for analytics, sync start/stop through SyncCounter) and shows dialogs
 * on the current activity.
 */
public class ApplicationDelegate extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ApplicationDelegate.class.getSimpleName();

    /** Locale for text exchanged with the server (names, codes), independent of the user's locale. */
    public static final Locale SERVER_LOCALE = Locale.US;

    /**
     * Null until onCreate runs, so the static helpers answer false or null before then.
     */
    private static ApplicationDelegate instance;

    private SyncCounter syncCounter;
    /**
     * Changed only by lifecycle callbacks, which run on the main thread.
     */
    private int startedActivityCount;
    /**
     * Weak references so the Application never keeps a finished activity alive. They hold null
     * rather than being null, so get() needs no null check.
     */
    private WeakReference<Activity> attachedActivity = new WeakReference<>(null);
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private EventThemeContext eventThemeContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code run by the following steps can already reach getContext().
        instance = this;
        // An uncaught exception leaves its report for the diagnostics screen.
        CrashReporter.getInstance().install();

        // Created before the callbacks are registered, because onActivityStarted and the other
        // callbacks use it.
        syncCounter = new SyncCounter();
        registerActivityLifecycleCallbacks(this);

        // Analytics must never keep the app from starting.
        try {
            CCAnalyticsExtentions.initialize(this);
            AnalyticsEngine.Companion.getInstance().prepare();
        } catch (RuntimeException | LinkageError e) {
            logStartFailure("Analytics not started", e);
        }

        // The start-up work (asset folders, host table from the app settings) reads the app
        // database, so it runs off the main thread.
        Thread startupTask = new Thread(() -> StartupService.runStartupTask(this), "StartupTask");
        startupTask.start();
    }

    /** A start step that failed (a missing service, no database yet) is logged and skipped. */
    private static void logStartFailure(String what, Throwable failure) {
        // CCLogger.error takes an Exception, so an Error such as a LinkageError is wrapped in a
        // RuntimeException first.
        CCLogger.error(TAG, "onCreate", what, failure instanceof Exception ? (Exception) failure : new RuntimeException(failure));
    }

    /** The Application; every part of the app uses it as its long-lived context. */
    public static Context getContext() {
        return instance;
    }

    public static boolean isTablet() {
        // The smallest width in dp decides, so orientation does not matter: 411 gives false, while
        // 600 or 800 give true.
        return instance != null && instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A custom app lists its own events in the directory (R.string.cc_app_type "custom"). */
    public static boolean isCustomApp() {
        return instance != null && "custom".equals(instance.getString(R.string.cc_app_type));
    }

    /** The attendee hub app: the multi-event app that is not a custom app. */
    public static boolean isAttendeeHubApp() {
        // Also true when the Application is not created yet, since isCustomApp then answers false.
        return !isCustomApp();
    }

    /** True while at least one of the app's activities is started (visible). */
    public static boolean isForegrounded() {
        return instance != null && instance.startedActivityCount > 0;
    }

    public static boolean isDataCenterSwitchEnabled() {
        return HostProviderManager.isEnabled();
    }

    public static boolean isGlobalEventSearchEnabled() {
        return ApplicationSettings.isFeatureEnabled("global_event_search");
    }

    public static String getAppOid() {
        return instance != null ? instance.getString(R.string.cc_application_oid) : null;
    }

    /** The Keystore-backed store that holds the app's secrets. */
    public static KeyStoreHelper getKeychain() {
        return new KeyStoreHelper();
    }

    /** The theme context shared by every resource proxy, or null outside this application. */
    @Nullable
    public static EventThemeContext getEventThemeContext(Context context) {
        // The delegate comes from the context's application context when that is an
        // ApplicationDelegate, else from the static instance. So a null context still gets the
        // shared theme context.
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        ApplicationDelegate delegate = applicationContext instanceof ApplicationDelegate
                ? (ApplicationDelegate) applicationContext : instance;
        if (delegate == null) {
            return null;
        }
        // Locking on the delegate makes concurrent first calls create a single EventThemeContext
        // that all of them share.
        synchronized (delegate) {
            if (delegate.eventThemeContext == null) {
                delegate.eventThemeContext = new EventThemeContext();
            }
            return delegate.eventThemeContext;
        }
    }

    /** Makes the activity the one dialogs are shown on. */
    public void attach(Activity activity) {
        attachedActivity = new WeakReference<>(activity);
    }

    public void detach(Activity activity) {
        // Only the attached activity can detach itself, so a late detach from an older activity
        // leaves a newer one attached.
        if (attachedActivity.get() == activity) {
            attachedActivity = new WeakReference<>(null);
        }
    }

    /**
     * Shows the dialog on the attached activity, or else on the activity in front. Nothing is
     * shown when no such activity can take it.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Activity activity = attachedActivity.get();
        // A finishing activity, or one without fragment support, is passed over in favour of the
        // resumed activity.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            activity = resumedActivity.get();
        }
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            CCLogger.warn(TAG, "showDialog: no activity to show " + tag);
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Once state is saved, the fragment transaction in show() would throw an
        // IllegalStateException, so the dialog is dropped with a warning.
        if (fragmentManager.isStateSaved()) {
            CCLogger.warn(TAG, "showDialog: state already saved for " + tag);
            return;
        }
        dialog.show(fragmentManager, tag);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            AnalyticsEngine.updateOrientation(newConfig);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "onConfigurationChanged", "Orientation not recorded", e);
        }
    }

    // Activity lifecycle

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivityCount++;
        // Only the first started activity starts analytics. Moving between activities keeps the
        // count above 0 as long as the next one starts before the previous one stops.
        if (startedActivityCount == 1) {
            try {
                AnalyticsEngine.startAnalytics();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "onActivityStarted", "Analytics not started", e);
            }
        }
        syncCounter.increment(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumedActivity = new WeakReference<>(activity);
        syncCounter.ensure(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Cleared only when the pausing activity is the recorded one, so a pause reported for
        // another activity leaves the current resumed activity in place.
        if (resumedActivity.get() == activity) {
            resumedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        syncCounter.decrement(activity);
        // Floored at 0 so a stop without a matching start cannot push the count negative. At -1,
        // the next start would give 0 rather than 1, and analytics would not start.
        startedActivityCount = Math.max(0, startedActivityCount - 1);
        if (startedActivityCount == 0) {
            try {
                AnalyticsEngine.stopAnalytics();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "onActivityStopped", "Analytics not stopped", e);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // A destroyed activity is released here in case it never called detach itself.
        detach(activity);
    }
}
