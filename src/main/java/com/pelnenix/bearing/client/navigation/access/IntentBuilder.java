package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.UrlMap;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Intent that shows a URL: nx:// URLs go to the screen that UrlMap maps their host to
 * (an Activity, or a Fragment hosted by the guide Activity that shows that kind of content);
 * web, phone, e-mail and PDF links go to the system.
 */
public class IntentBuilder {
    private static final String TAG = IntentBuilder.class.getSimpleName();

    /** Extra naming the Fragment class GuideActivity shows for a Fragment URL without a host Activity of its own. */
    public static final String EXTRA_FRAGMENT_CLASS = "com.pelnenix.fragmentClass";
    /** Extra (and fragment argument) carrying the nx URL that was opened. */
    public static final String EXTRA_NX_URL = "nxUrl";

    private static final String GUIDE_ACTIVITY = "com.pelnenix.bearing.widget.GuideActivity";
    private static final String DETAIL_ACTIVITY = "com.pelnenix.bearing.client.eventguide.detail.DetailActivity";
    private static final String SCHEDULE_ACTIVITY = "com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity";
    private static final String MAP_ACTIVITY = "com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity";
    private static final String DEBUG_ACTIVITY = "com.pelnenix.bearing.client.debug.DebugActivity";

    /**
     * nx hosts shown by a GuideActivity subclass that picks its fragment from the host itself.
     */
    private static final Map<String, String> HOST_ACTIVITIES = new HashMap<>();

    static {
        for (String host : new String[]{"detail", "personDetail", "sessionDetail", "notesDetail", "notesEdit"}) {
            HOST_ACTIVITIES.put(host, DETAIL_ACTIVITY);
        }
        for (String host : new String[]{"activities", "mySchedule", "invitations"}) {
            HOST_ACTIVITIES.put(host, SCHEDULE_ACTIVITY);
        }
        for (String host : new String[]{"map", "mapToMappable", "geoMap"}) {
            HOST_ACTIVITIES.put(host, MAP_ACTIVITY);
        }
        for (String host : new String[]{"debug", "debugDatabase", "debugPushNotifications", "debugFeatureFlags",
                "debugEventFeatures", "debugSmartNetworking", "debugGame", "debugSync",
                "imageCropperPrototype", "imageCropperResult"}) {
            HOST_ACTIVITIES.put(host, DEBUG_ACTIVITY);
        }
    }

    /**
     * Location of the image map found by the last {@link NavigationType#typeForUrl(String)} check
     * that returned IMAGE_MAP_DETAIL.
     */
    @Nullable
    public static Location location;

    public IntentBuilder() {
    }

    /**
     * @return whether some screen or app can show this URL
     */
    public static boolean isSupportedURL(@Nullable String url) {
        return !TextUtils.isEmpty(url) && NavigationType.typeForUrl(url) != NavigationType.INVALID;
    }

    /**
     * Builds the Intent for an nx:// URL. The URL is the Intent's data and its query parameters
     * are string extras.
     *
     * @return the Intent, or null when the URL maps to no screen (not annotated: the Kotlin
     * callers treat it as a platform type)
     */
    public Intent buildBaseActivityIntentFromNxUrl(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        UrlMap urlMap = UrlMap.getInstance();

        Class<?> target = null;
        Class<? extends Fragment> fragmentClass = null;

        Class<? extends Activity> controller = urlMap.getControllerClass(url);
        if (controller != null) {
            target = controller;
        } else if (host != null && HOST_ACTIVITIES.containsKey(host)) {
            target = classForName(HOST_ACTIVITIES.get(host));
        } else {
            fragmentClass = urlMap.getFragmentClass(url);
            if (fragmentClass != null) {
                if (Activity.class.isAssignableFrom(fragmentClass)) {
                    // UrlMap lists a few dispatching Activities among its fragments
                    target = fragmentClass;
                    fragmentClass = null;
                } else {
                    target = classForName(GUIDE_ACTIVITY);
                }
            }
        }

        if (target == null) {
            CCLogger.warn(TAG, "No screen for " + url);
            return null;
        }

        Intent intent = new Intent(context, target);
        intent.setData(uri);
        intent.putExtras(queryParametersAsExtras(uri));
        intent.putExtra(EXTRA_NX_URL, url);
        if (fragmentClass != null) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        }
        if ("eventDirectory".equals(host)) {
            // leaving the event (switch event): the directory takes the place of the event's screens
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Builds the Intent for any supported URL: nx:// URLs as in
     * {@link #buildBaseActivityIntentFromNxUrl(Context, String)}, others for the system apps.
     *
     * @throws NullIntentException when nothing can show the URL
     */
    @NonNull
    public Intent buildIntentFromUrl(@NonNull Context context, @Nullable String url) throws NullIntentException {
        if (TextUtils.isEmpty(url)) {
            throw new NullIntentException("No URL");
        }
        Intent intent;
        switch (NavigationType.typeForUrl(url)) {
            case TEL:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                break;
            case EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                break;
            case WEB:
            case PDF:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            case INVALID:
                intent = NavigationType.isNXUrl(url) ? buildBaseActivityIntentFromNxUrl(context, url) : null;
                break;
            default:
                intent = buildBaseActivityIntentFromNxUrl(context, url);
                break;
        }
        if (intent == null) {
            throw new NullIntentException("No Intent for " + url);
        }
        return intent;
    }

    /**
     * Opens the profile settings (nx://userEdit) of the user, for an event when eventOid is given.
     */
    public void showProfileSettings(@Nullable String eventOid, @Nullable Bundle extras, @Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        Uri.Builder builder = Uri.parse("nx://userEdit").buildUpon();
        if (!TextUtils.isEmpty(eventOid)) {
            builder.appendQueryParameter("eventOid", eventOid);
        }
        Intent intent = buildBaseActivityIntentFromNxUrl(activity, builder.build().toString());
        if (intent == null) {
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * @return a chooser for the e-mail apps, filled with subject and body
     */
    @NonNull
    public Intent getEmailShareIntent(@Nullable String chooserTitle, @Nullable String subject, @Nullable String body) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        return Intent.createChooser(email, chooserTitle);
    }

    @NonNull
    private static Bundle queryParametersAsExtras(@NonNull Uri uri) {
        Bundle extras = new Bundle();
        if (uri.isOpaque()) {
            return extras;
        }
        for (String name : uri.getQueryParameterNames()) {
            extras.putString(name, uri.getQueryParameter(name));
        }
        return extras;
    }

    @Nullable
    private static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            CCLogger.warn(TAG, "Screen class missing: " + name);
            return null;
        }
    }
}
