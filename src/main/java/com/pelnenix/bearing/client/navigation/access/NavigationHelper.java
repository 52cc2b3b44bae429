package com.pelnenix.bearing.client.navigation.access;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens URLs from the guide's lists and links: nx:// content after the access check of
 * {@link NavigationAccessController} (a locked item asks for a login first), PDFs in the PDF
 * viewer, other links in the system apps. Also says which optional profile rows an event offers.
 */
public final class NavigationHelper {
    private static final String TAG = NavigationHelper.class.getSimpleName();

    private static final ExecutorService ACCESS_CHECKS = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NavigationHelper() {
    }

    /**
     * Opens {@code url} from the given screen.
     */
    public static void navigateToUrl(@NonNull Context context, @Nullable String url) {
        navigate(context, url, null);
    }

    /**
     * Opens a row of the Me (profile) list.
     */
    public static void navigateToProfileListItem(@NonNull AccessHandler accessHandler, @NonNull String nxUrl) {
        Context context = accessHandler.getActivity();
        if (context != null) {
            navigate(context, nxUrl, null);
        }
    }

    /**
     * Opens a launch item of the More list.
     */
    public static void navigateToMoreListItem(@Nullable AccessHandler accessHandler, @Nullable LaunchItem launchItem) {
        if (accessHandler == null || launchItem == null || accessHandler.getActivity() == null) {
            return;
        }
        String url = !TextUtils.isEmpty(launchItem.getAppUrl()) ? launchItem.getAppUrl() : launchItem.getUrl();
        navigate(accessHandler.getActivity(), url, launchItem);
    }

    /**
     * Opens the detail page of the attendee with this messaging id.
     */
    public static void navigateToAttendee(@Nullable final String messagingId, @Nullable final FragmentActivity activity) {
        if (TextUtils.isEmpty(messagingId) || activity == null) {
            return;
        }
        ACCESS_CHECKS.execute(() -> {
            Attendee attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", messagingId);
            final String detailUrl = attendee != null
                    ? NavigatorUrl.detailUrlWithTableNameAndOid("attendees", attendee.getOid()) : null;
            MAIN.post(() -> {
                if (TextUtils.isEmpty(detailUrl)) {
                    AccessHandler.showGenericErrorToast();
                } else if (!activity.isFinishing()) {
                    navigateToUrl(activity, detailUrl);
                }
            });
        });
    }

    /**
     * @return the names of the attendees with these messaging ids, joined for a conversation title
     */
    @NonNull
    public static String getMessagingTitle(@Nullable List<String> messagingIds) {
        List<String> names = new ArrayList<>();
        if (messagingIds != null) {
            for (String messagingId : messagingIds) {
                Attendee attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", messagingId);
                String name = attendee != null ? attendee.fullNameWithSuffix() : null;
                names.add(TextUtils.isEmpty(name)
                        ? ApplicationDelegate.getContext().getString(R.string.messaging_errors_name_unavailable)
                        : name);
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * @return whether the event offers the user's appointments
     */
    public static boolean showMyAppointments(@Nullable Event event) {
        return event != null && AuthenticationHelper.isAuthenticated()
                && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS);
    }

    /**
     * @return whether the event offers the user's travel data
     */
    public static boolean showMyTravel(@Nullable Event event) {
        return event != null && AuthenticationHelper.isAuthenticated() && LaunchItem.hasViewableItem("nx://travelData");
    }

    /**
     * @return whether the event offers the settings screen
     */
    public static boolean showSettings(@Nullable Event event) {
        return event != null && (event.featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE)
                || event.featureEnabled(Event.Feature.ATTENDEE_LIST_VISIBILITY));
    }

    private static void navigate(@NonNull final Context context, @Nullable final String url, @Nullable final LaunchItem launchItem) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        switch (NavigationType.typeForUrl(url)) {
            case PDF:
                new PdfOpenManager(context, url).open();
                return;
            case WEB:
            case TEL:
            case EMAIL:
                startIntent(context, url);
                return;
            case INVALID:
                // An nx URL UrlMap does not know may still have a screen
                if (!NavigationType.isNXUrl(url)) {
                    CCLogger.warn(TAG, "Cannot open " + url);
                    return;
                }
                break;
            default:
                break;
        }
        // nx:// content: the access check reads the database, so it runs off the main thread
        ACCESS_CHECKS.execute(() -> {
            NavigationAccessController.AuthenticationAction action;
            try {
                action = new NavigationAccessController().getAuthenticationAction(url, context, launchItem);
            } catch (RuntimeException e) {
                CCLogger.warn(TAG, "Access check failed for " + url + ": " + e.getMessage());
                action = NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
            }
            final NavigationAccessController.AuthenticationAction result = action;
            MAIN.post(() -> {
                if (result == NavigationAccessController.AuthenticationAction.MUST_LOGIN_TO_PROCEED) {
                    showLoginDialog(context, url);
                } else {
                    startIntent(context, url);
                }
            });
        });
    }

    private static void showLoginDialog(@NonNull Context context, @NonNull String url) {
        AccessHandler accessHandler = AccessHandler.get(context);
        FragmentActivity activity = accessHandler != null ? accessHandler.getActivity() : null;
        AccessDialogBuilder builder = accessHandler != null ? accessHandler.getLoginDialog(url) : null;
        AlertDialogFragment dialog = builder != null ? builder.build() : null;
        if (dialog != null && activity != null && !activity.getSupportFragmentManager().isStateSaved()) {
            dialog.show(activity.getSupportFragmentManager(), "alertDialog");
        } else {
            AuthenticationHelper.redirectActivityToLoginPage(context, url);
        }
    }

    private static void startIntent(@NonNull Context context, @NonNull String url) {
        Intent intent;
        try {
            intent = new IntentBuilder().buildIntentFromUrl(context, url);
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, e.getMessage());
            return;
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "No app for " + url);
        }
    }
}
