package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Authentication state of the user and the ways in and out: the login page
 * ({@code nx://authentication}, opened through {@link IntentBuilder}) and the logout, whose cleanup
 * ({@link LogOutCleanupManager}) runs off the main thread.
 */
public class AuthenticationHelper {
    private static final String TAG = AuthenticationHelper.class.getSimpleName();

    /** nx URL of the login page and its query parameters. */
    public static final String LOGIN_URL = "nx://authentication";
    public static final String PARAM_EVENT_OID = "eventOid";
    public static final String PARAM_SHORT_CODE = "shortCode";
    public static final String PARAM_LOGIN_REQUIRED = "loginRequired";
    public static final String PARAM_EVENT_LOGIN = "eventLogin";
    public static final String PARAM_REDIRECT_URL = "redirectUrl";

    /** Path of the auth logout endpoint on the login host. */
    private static final String AUTH_LOGOUT_PATH = "<login>/auth_logout";

    /**
     * One thread runs the cleanups one after another, so two logouts never clean at the same time.
     */
    private static final ExecutorService LOGOUT_EXECUTOR = Executors.newSingleThreadExecutor();

    /** Receiver waiting to run the post-login action of the last event login page opened, if any. */
    @Nullable
    private static BroadcastReceiver pendingLoginReceiver;

    /**
     * @return whether the user is logged in: in the selected event when one is selected, else as the
     * app user
     */
    public static boolean isAuthenticated() {
        String selectedEventOid = Event.getSelectedEventOid();
        User user = User.getInstance();
        // A selected event decides alone: being logged in as the app user does not count while an
        // event is selected.
        if (!TextUtils.isEmpty(selectedEventOid)) {
            return user.isAuthenticatedInEvent(selectedEventOid);
        }
        return user.isAuthenticatedAsAppUser();
    }

    /**
     * @return whether the selected event needs a login that the user has not done
     */
    public static boolean isUserRequiredToLogInForSelectedEvent() {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return false;
        }
        return event.isLoginRequired() && !User.getInstance().isAuthenticatedInEvent(event.getOid());
    }

    /**
     * Sends the user to the login page when the selected event needs a login.
     */
    public static void checkUserAccess(@Nullable Activity activity) {
        if (isUserRequiredToLogInForSelectedEvent()) {
            // Without an activity, the login page is started from the application context, which
            // startLogin marks as a new task.
            Context context = activity != null ? activity : ApplicationDelegate.getContext();
            // Both eventLogin and loginRequired are true, so the page logs in to the selected
            // event and cannot be skipped.
            startLogin(context, buildLoginUrl(Event.getSelectedEventOid(), null, true, true, null));
        }
    }

    @Nullable
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /**
     * Forgets the app user's access token (the user profile that belongs to no event).
     */
    @WorkerThread
    public static void clearAccessToken() {
        // App profiles are those whose event oid is NULL or equal to the empty string bound to the
        // ?, and each one is deleted.
        List<UserProfile> appProfiles = SyncObject.findByCriteria(UserProfile.class,
                UserProfile.EVENT_OID_KEY + " IS NULL OR " + UserProfile.EVENT_OID_KEY + " = ?", new String[]{""}, null);
        if (appProfiles == null) {
            return;
        }
        for (UserProfile profile : appProfiles) {
            profile.delete();
        }
    }

    /**
     * Opens the login page.
     *
     * @param eventLogin    logs in to the selected event rather than as the app user
     * @param loginRequired the login cannot be skipped
     */
    public static void redirectActivityToLoginPage(@Nullable Context context, boolean eventLogin, boolean loginRequired) {
        // An app-user login sends no event oid.
        String eventOid = eventLogin ? Event.getSelectedEventOid() : null;
        startLogin(context, buildLoginUrl(eventOid, null, eventLogin, loginRequired, null));
    }

    /**
     * Opens the login page; once logged in, the page goes on to {@code nxUrl}.
     */
    public static void redirectActivityToLoginPage(@Nullable Context context, @Nullable String nxUrl) {
        String eventOid = Event.getSelectedEventOid();
        // The login counts as an event login only when an event is selected. It is never required,
        // and it redirects to nxUrl when one is given.
        startLogin(context, buildLoginUrl(eventOid, null, !TextUtils.isEmpty(eventOid), false, nxUrl));
    }

    /**
     * Opens the login page for an event.
     *
     * @param shortCode     the event code typed in the directory search, if any
     * @param postAction    run once the user is logged in
     * @param loginRequired the event cannot be used without logging in
     */
    public static void redirectToLoginPage(@NonNull String eventOid, @Nullable String shortCode,
                                           @Nullable PostLoginAction postAction, boolean loginRequired) {
        // Cleared first so an action from an earlier login page cannot run after this login.
        clearPendingLoginAction();
        if (postAction != null) {
            runAfterLogin(postAction);
        }
        startLogin(ApplicationDelegate.getContext(), buildLoginUrl(eventOid, shortCode, true, loginRequired, null));
    }

    public static void redirectToLoginPage(@NonNull String eventOid, @Nullable PostLoginAction postAction, boolean loginRequired) {
        redirectToLoginPage(eventOid, null, postAction, loginRequired);
    }

    /**
     * Logs the user out (of the selected event, or as the app user) and cleans up their data off the
     * main thread; {@code delegate} is called on the main thread afterwards.
     */
    public static void logOut(@Nullable Activity activity, @Nullable CleanupLogoutTaskDelegate delegate) {
        // Bound to the main looper, so the delegate runs on the main thread whichever thread
        // called logOut.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        LOGOUT_EXECUTOR.execute(() -> {
            try {
                new LogOutCleanupManager().clean();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "logOut", "Logout cleanup failed: " + e.getMessage(), e);
            }
            if (delegate != null) {
                mainHandler.post(() -> {
                    // With no activity, the delegate is always called; with one, it is called only
                    // while that activity is not finishing.
                    if (activity == null || !activity.isFinishing()) {
                        delegate.onLogoutCleanupFinished();
                    }
                });
            }
        });
    }

    /**
     * Logs the user out of one event without changing the selected event. Blocks; call it off the
     * main thread.
     */
    @WorkerThread
    public void logOutOfEvent(String eventOid) {
        new LogOutCleanupManager().clean(eventOid);
    }

    /**
     * @return the URL of the auth logout endpoint (DELETE) of the current data center
     */
    public String buildAuthLogoutUrl() {
        return HostProviderManager.getProvider().substituteHost(AUTH_LOGOUT_PATH);
    }

    @NonNull
    static String buildLoginUrl(@Nullable String eventOid, @Nullable String shortCode, boolean eventLogin,
                                boolean loginRequired, @Nullable String redirectUrl) {
        Uri.Builder builder = Uri.parse(LOGIN_URL).buildUpon();
        if (!TextUtils.isEmpty(eventOid)) {
            builder.appendQueryParameter(PARAM_EVENT_OID, eventOid);
        }
        if (!TextUtils.isEmpty(shortCode)) {
            builder.appendQueryParameter(PARAM_SHORT_CODE, shortCode);
        }
        builder.appendQueryParameter(PARAM_EVENT_LOGIN, String.valueOf(eventLogin));
        builder.appendQueryParameter(PARAM_LOGIN_REQUIRED, String.valueOf(loginRequired));
        if (!TextUtils.isEmpty(redirectUrl)) {
            builder.appendQueryParameter(PARAM_REDIRECT_URL, redirectUrl);
        }
        return builder.build().toString();
    }

    private static void startLogin(@Nullable Context context, @NonNull String loginUrl) {
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        Intent intent;
        try {
            // A builder failure or a null intent is logged, and the login page is simply not
            // opened.
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, loginUrl);
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "No login page for " + loginUrl + ": " + e.getMessage());
            return;
        }
        if (intent == null) {
            CCLogger.warn(TAG, "No login page for " + loginUrl);
            return;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Runs {@code postAction} at the next user update that leaves the user authenticated.
     */
    private static void runAfterLogin(@NonNull final PostLoginAction postAction) {
        final Context context = ApplicationDelegate.getContext();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        pendingLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Updates that leave the user logged out are ignored, so a failed attempt keeps
                // the action waiting for a later successful one.
                if (isAuthenticated()) {
                    manager.unregisterReceiver(this);
                    // The static field is cleared only if it still points at this receiver, so a
                    // newer pending action stays registered.
                    if (pendingLoginReceiver == this) {
                        pendingLoginReceiver = null;
                    }
                    // Runs with the application context captured when the login page was opened.
                    postAction.openURLContent(context);
                }
            }
        };
        manager.registerReceiver(pendingLoginReceiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    /** Drops the post-login action of a login page that the user left without logging in. */
    public static void clearPendingLoginAction() {
        if (pendingLoginReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(pendingLoginReceiver);
            pendingLoginReceiver = null;
        }
    }
}
