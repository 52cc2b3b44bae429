package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.debug.fragment.DebugEventFeaturesFragment;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

/**
 * Maps the nx:// urls to Controllers and Fragments in our app
 */
public class UrlMap {
    private static final String TAG = UrlMap.class.getSimpleName();
    /**
     * Set by the static block, and getInstance still recreates it if it is ever null.
     */
    private static UrlMap instance;

    /**
     * Host to Activity class, for example "eventGuide" to the class resolved from
     * "EventGuideController". Created in the constructor but empty until setupControllerMappings
     * runs.
     */
    protected ArrayMap<String, Class<? extends Activity>> controllerMappings;
    /**
     * Host to Fragment class. Unlike controllerMappings, the constructor does not create it, so it
     * stays null until setupFragmentMappings runs from getInstance.
     */
    protected ArrayMap<String, Class<? extends Fragment>> fragmentMappings;

    private UrlMap() {
        controllerMappings = new ArrayMap<>();
    }

    private static void initializeClass() {
        instance = new UrlMap();
    }

    static {
        initializeClass();
    }

    /**
     * Returns the shared instance after making sure both maps hold entries. Because empty counts
     * the same as null, a map in which every class failed to resolve is set up again on each call.
     */
    public static UrlMap getInstance() {
        if(instance == null) {
            instance = new UrlMap();
        }

        // Map the URLs to Classes if they haven't been set up yet (i.e. first app opening or memory cleared)
        if(instance.controllerMappings == null || instance.controllerMappings.size() == 0) {
            instance.setupControllerMappings();
        }

        if(instance.fragmentMappings == null || instance.fragmentMappings.size() == 0) {
            instance.setupFragmentMappings();
        }

        return instance;
    }

    /************** Mapping URLs to Controllers **************/

    protected void setupControllerMappings() {
        // Lets setup run on an instance whose map was nulled. Re-running over an existing map is
        // harmless because put on the same host overwrites the earlier entry.
        if(controllerMappings == null) {
            controllerMappings = new ArrayMap<>();
        }

        // Each call resolves its class at once, and a name that fails is logged and skipped, so
        // the other urls still map. Several hosts may share one class, as eventSplashScreen and
        // eventSplashForScreenShots do.
        mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
        mapUrlToViewControllerClassName("nx://eventSplashScreen", "SplashController");
        mapUrlToViewControllerClassName("nx://eventSplashForScreenShots", "SplashController");
        mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
        mapUrlToViewControllerClassName("nx://click", "ClickGameController");
        mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
        mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
        mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
        mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");
        // Canonical names start with "com.pelnenix" and skip the relative-name lookup in
        // ClassUtility.
        mapUrlToViewControllerClassName("nx://beacons", BeaconHistoryActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName());
    }

    /**
     * Resolves the name first, then stores the class under the url's host.
     */
    protected void mapUrlToViewControllerClassName(String url, String controllerClassName) {
        Class<? extends Activity> controllerClass = viewControllerClassForName(controllerClassName);
        mapUrlToViewController(url, controllerClass);
    }

    /**
     * Stores only when both the host and the class are non-null. A failed class lookup, or a
     * string with no authority such as "eventGuide", where Uri.getHost returns null, leaves the
     * map unchanged.
     */
    protected void mapUrlToViewController(String url, Class<? extends Activity> controllerClass) {
        String urlKey = hostNameFromUrl(url);
        if(urlKey != null && controllerClass != null) {
            controllerMappings.put(urlKey, controllerClass);
        }
    }

    @Nullable
    protected Class<? extends Activity> viewControllerClassForName(String controllerClassName) {
        if(controllerClassName == null) {
            return null;
        }

        Class<? extends Activity> controllerClass = null;

        try {
            // Names starting with "com.pelnenix" are used as fully qualified. Any other name
            // is expanded through ClassUtility's package search path.
            String baseControllerPackage = controllerClassName.startsWith("com.pelnenix") ? controllerClassName : ClassUtility.classFullNameWithRelativeString(controllerClassName);
            if (baseControllerPackage == null) {
                CCLogger.warn(TAG, "viewControllerClassForName", "Unable to build full class name for " + controllerClassName + ". Check that the package search path is configured in ClassUtility.");
                return null;
            }

            controllerClass = (Class<? extends Activity>) Class.forName(baseControllerPackage);
        } catch (ClassNotFoundException e) {
            // On either exception the method logs and falls through, returning the still-null
            // controllerClass.
            CCLogger.error("Class was not found: " + e.getMessage());
        } catch (ClassCastException e) {
            CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
        }

        return controllerClass;
    }

    public boolean isController(String url) {
        if (url == null) {
            return false;
        }

        String key = hostNameFromUrl(url);
        return controllerMappings.containsKey(key);
    }

    /************** Mapping URLs to Fragments **************/

    protected void setupFragmentMappings() {
        if (fragmentMappings == null) {
            fragmentMappings = new ArrayMap<>();
        }

        // The home host points to a tablet or phone fragment. The choice is made once, when the
        // map is built, and is kept for as long as the map is non-empty.
        if(ApplicationDelegate.isTablet()) {
            mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
        } else {
            mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
        }

        mapUrlToFragmentClassName("nx://gallery", "GalleryDispatchActivity");
        mapUrlToFragmentClassName("nx://galleryGrid", "GalleryGridFragment");
        mapUrlToFragmentClassName("nx://gallerySlideshow", "GalleryDetailFragment");
        mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
        mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://sessionDetail", "SessionDetailFragment");
        mapUrlToFragmentClassName("nx://personDetail", "PersonDetailFragment");
        mapUrlToFragmentClassName("nx://contactExport", "ContactListExportFragment");
        mapUrlToFragmentClassName("nx://duplicateContactExport", "DuplicateContactListExportFragment");
        // This name starts with "com.pelnenix", so it is loaded as given instead of being expanded
        // through ClassUtility's search path.
        mapUrlToFragmentClassName("nx://notes", "com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity");
        mapUrlToFragmentClassName("nx://notesDetail", "MyNoteDetailFragment");
        mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
        mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://map", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://fullTextSearch", "FullTextSearchFragment");
        mapUrlToFragmentClassName("nx://travelData", "com.pelnenix.bearing.client.eventguide.traveldata.view.TravelDataFragment");
        mapUrlToFragmentClassName("nx://sponsors", "com.pelnenix.bearing.client.eventguide.sponsors.SponsorsFragment");
        mapUrlToFragmentClassName("nx://settings", "com.pelnenix.bearing.client.eventguide.me.view.SettingsFragment");
        mapUrlToFragmentClassName("nx://eventCompass", "ActivityFeedTabsFragment");
        mapUrlToFragmentClassName("nx://myBadge", "MyBadgeDialogFragment");
        mapUrlToFragmentClassName("nx://attendees", "AttendeeListFragment");
        mapUrlToFragmentClassName("nx://sendMessage", "SendMessageFragment");
        mapUrlToFragmentClassName("nx://inbox", "MyMessagesRecyclerFragment");
        mapUrlToFragmentClassName("nx://itemsAtLocation", "ItemsAtLocationFragment");
        mapUrlToFragmentClassName("nx://detail", "DetailFragment");
        mapUrlToFragmentClassName("nx://debug", "DiagnosticFragment");
        mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
        mapUrlToFragmentClassName("nx://debugPushNotifications", "DebugPushNotificationsFragment");
        mapUrlToFragmentClassName("nx://debugFeatureFlags", "DebugFeatureFlagsFragment");
        // getSimpleName yields the bare class name, so this entry goes through ClassUtility's
        // relative lookup like the string names around it.
        mapUrlToFragmentClassName("nx://debugEventFeatures", DebugEventFeaturesFragment.class.getSimpleName());
        mapUrlToFragmentClassName("nx://debugSmartNetworking", "DebugSmartNetworkingFragment");
        mapUrlToFragmentClassName("nx://imageCropperPrototype", "DebugImageCropperPrototype");
        mapUrlToFragmentClassName("nx://imageCropperResult", "DebugImageCropperResultFragment");
        mapUrlToFragmentClassName("nx://debugGame", "DebugGameFragment");
        mapUrlToFragmentClassName("nx://debugSync", "DebugSyncFragment");
        mapUrlToFragmentClassName("nx://restrictedContent", "RestrictedContentFragment");
        mapUrlToFragmentClassName("nx://questionSubmission", "com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment");
        mapUrlToFragmentClassName("nx://socialpost", "com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity");
        mapUrlToFragmentClassName("nx://mySchedule", "ScheduleTabsFragment");
        mapUrlToFragmentClassName("nx://activities", "ScheduleTabsFragment");
        mapUrlToFragmentClassName("nx://contacts", "MyContactsListFragment");
        mapUrlToFragmentClassName("nx://pendingContacts", "PendingContactsListFragment");

        mapUrlToFragmentClassName("nx://game", "com.pelnenix.bearing.game.GameFragment");
    }

    /**
     * Same check as isController but against fragmentMappings, which getInstance has already
     * created by the time a caller holds the instance.
     */
    public boolean isFragment(String url) {
        if (url == null) {
            return false;
        }
        String key = hostNameFromUrl(url);
        return fragmentMappings.containsKey(key);
    }

    protected void mapUrlToFragmentClassName(String url, String controllerClassName) {
        Class<? extends Fragment> fragmentClass = fragmentClassForName(controllerClassName);
        mapUrlToFragment(url, fragmentClass);
    }

    /**
     * Same null rules as mapUrlToViewController: a missing host or an unresolved class leaves
     * fragmentMappings unchanged.
     */
    protected void mapUrlToFragment(String url, Class<? extends Fragment> controllerClass) {
        String key = hostNameFromUrl(url);
        if (key != null && controllerClass != null) {
            fragmentMappings.put(key, controllerClass);
        }
    }

    @Nullable
    protected Class<? extends Fragment> fragmentClassForName(String controllerClassName) {
        if(controllerClassName == null) {
            return null;
        }

        Class<? extends Fragment> controllerClass = null;

        try {
            String baseControllerPackage = controllerClassName.startsWith("com.pelnenix") ? controllerClassName : ClassUtility.classFullNameWithRelativeString(controllerClassName);
            if (baseControllerPackage == null) {
                CCLogger.warn(TAG, "fragmentClassForName", "Unable to build full class name for " + controllerClassName + ". Check that the package search path is configured in ClassUtility.");
                return null;
            }

            controllerClass = (Class<? extends Fragment>) Class.forName(baseControllerPackage);
        } catch (ClassNotFoundException e) {
            CCLogger.error("Class was not found: " + e.getMessage());
        } catch (ClassCastException e) {
            CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
        }

        return controllerClass;
    }

    /**
     * @return the Activity mapped to the url's host, or null
     */
    @Nullable
    public Class<? extends Activity> getControllerClass(String url) {
        return url == null ? null : controllerMappings.get(hostNameFromUrl(url));
    }

    /**
     * @return the Fragment class mapped to the url's host, or null
     */
    @Nullable
    public Class<? extends Fragment> getFragmentClass(String url) {
        return url == null ? null : fragmentMappings.get(hostNameFromUrl(url));
    }

    /************** Helpers **************/

    protected String hostNameFromUrl(String urlString) {
        if(urlString == null) {
            return null;
        }

        // Falls back to the raw string when it can't be parsed
        String result = urlString;

        try {
            result = Uri.parse(urlString).getHost();
        } catch (Exception e) {
        }

        return result;
    }

}
