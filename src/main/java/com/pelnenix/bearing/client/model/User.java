/*
 * Keeps one process-wide user whose state is two cached profile rows, the selected event's and the
 * app's, read from the database by reload. Every getter resolves a profile first (the current one
 * or one for a given event), then reads either its token, parsed into AccessTokenInfo, or its user
 * JSON through extra. Writes from logins and from the hub fetch go into a profile row, save it and
 * call reload so the caches follow. Changes reach the UI through local broadcasts.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, built from the stored {@link UserProfile} rows of the app database: the
 * profile of the selected event (an event-level login) and the app profile (the row with no
 * event oid, an app-level login). The event profile wins when both exist.
 *
 * The profile's access_token column holds the {@link AccessTokenInfo} JSON (or a bare token); its
 * user_json holds the hub user, whose fields are read from its "extra" object (falling back to the
 * top level): oid, ident, first_name, last_name, email, avatar_url, invitation_ext_ref,
 * invitation_source, visible_on_attendee_list, blocked_events, associated_events, poll_tester,
 * can_preview_events, is_temp, metric_id, custom_fields.
 */
public class User {
    private static final String TAG = User.class.getSimpleName();

    /** Local broadcast sent when the user or its profile changed. */
    public static final String USER_UPDATED = "com.pelnenix.userUpdated";
    /** Local broadcast sent when the user changed for an event (extra eventOid). */
    public static final String USER_CHANGED = "com.pelnenix.userChanged";

    /** Where the user profile of the selected event is fetched from. */
    static final String USER_PROFILE_URL = "<hub>/v3_user_profile";

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully loaded user to other
     * threads.
     */
    private static volatile User instance;

    @Nullable private UserProfile eventProfile;
    @Nullable private UserProfile appProfile;

    private User() {
    }

    @NonNull
    public static User getInstance() {
        if (instance == null) {
            synchronized (User.class) {
                if (instance == null) {
                    // The new user is loaded before it is assigned, so no thread ever sees an
                    // instance with unread profiles.
                    User user = new User();
                    user.reload();
                    instance = user;
                }
            }
        }
        return instance;
    }

    public static void broadcastUserChanged() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(USER_UPDATED));
    }

    /**
     * Broadcasts userUpdated, and with {@code eventChanged} also userChanged for the event.
     */
    public static void broadcastUserChanged(boolean eventChanged, @Nullable String eventOid) {
        broadcastUserChanged();
        if (eventChanged) {
            Intent intent = new Intent(USER_CHANGED);
            intent.putExtra("eventOid", eventOid);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    // *********************************************************
    // Loading
    // ---------------------------------------------------------

    /**
     * Reads the profiles of the selected event and of the app user again from the database.
     */
    public synchronized void reload() {
        // If the first read throws, both caches keep their previous values; if the second throws,
        // only the event profile has been replaced.
        try {
            eventProfile = UserProfile.getSelectedEventProfile();
            appProfile = findAppProfile();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "reload", "Unable to load the user profiles: " + e.getLocalizedMessage(), e);
        }
    }

    @Nullable
    private static UserProfile findAppProfile() {
        // The app profile is the row whose event oid is null or the empty string passed as the
        // argument.
        return SyncObject.findFirstByCriteria(UserProfile.class,
                UserProfile.EVENT_OID_KEY + " IS NULL OR " + UserProfile.EVENT_OID_KEY + " = ?", "");
    }

    /** Re-reads the app user's profile (its token may have been removed or replaced). */
    public synchronized void updateAppAccessTokenInfo() {
        appProfile = findAppProfile();
    }

    /** Re-reads all profiles. */
    public void updateUserProfiles() {
        reload();
    }

    /** True when any profile (app user or any event) is stored. */
    public boolean hasUserProfiles() {
        return SyncObject.getCount(UserProfile.class, null) > 0;
    }

    /**
     * Forgets the cached profile of the event (null = the app user's) so the next read goes to
     * the database.
     */
    public synchronized void clearCachedProfile(@Nullable String eventOid) {
        // A null oid means the app profile; an event's cache is dropped only when it is the one
        // held.
        if (eventOid == null) {
            appProfile = null;
        } else if (eventProfile != null && eventOid.equals(eventProfile.getEventOid())) {
            eventProfile = null;
        }
    }

    /** Deletes the stored profile of the event. */
    public void clearEventProfile(@Nullable String eventOid) {
        // The cache is cleared after the delete so currentProfile cannot return the removed row.
        UserProfile.deleteEventProfile(eventOid);
        clearCachedProfile(eventOid);
    }

    @Nullable
    private synchronized UserProfile currentProfile() {
        // Returns the cached event profile only while it belongs to the selected event; otherwise
        // re-reads and replaces the cache, falling back to the app profile when the event has
        // none.
        if (eventProfile != null) {
            String selected = Event.getSelectedEventOid();
            if (selected != null && selected.equals(eventProfile.getEventOid())) {
                return eventProfile;
            }
            // the selected event changed since the last reload
            eventProfile = UserProfile.getEventProfile(selected);
            if (eventProfile != null) {
                return eventProfile;
            }
        } else if (Event.getSelectedEventOid() != null) {
            // With no cached event profile but a selected event, the database is read again on
            // each call until a profile exists.
            eventProfile = UserProfile.getSelectedEventProfile();
            if (eventProfile != null) {
                return eventProfile;
            }
        }
        return appProfile;
    }

    @Nullable
    private UserProfile profileForEvent(@Nullable String eventOid) {
        // The cache is read once into a local so a concurrent reload cannot change it between the
        // check and the return; this lookup never updates the cache and never falls back to the
        // app profile.
        if (!TextUtils.isEmpty(eventOid)) {
            UserProfile cached = eventProfile;
            if (cached != null && eventOid.equals(cached.getEventOid())) {
                return cached;
            }
            UserProfile profile = UserProfile.getEventProfile(eventOid);
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    // *********************************************************
    // Tokens
    // ---------------------------------------------------------

    @Nullable
    private static AccessTokenInfo tokenInfoOf(@Nullable UserProfile profile) {
        if (profile == null || TextUtils.isEmpty(profile.getAccessToken())) {
            return null;
        }
        String token = profile.getAccessToken().trim();
        // A stored value not starting with "{" is wrapped as {"access_token": value} so bare
        // tokens parse the same way as stored JSON.
        if (!token.startsWith("{")) {
            // a bare token
            try {
                return new AccessTokenInfo(new JSONObject().put("access_token", token));
            } catch (JSONException e) {
                return null;
            }
        }
        try {
            // A malformed JSON token is logged and treated as no login.
            return new AccessTokenInfo(token);
        } catch (JSONException e) {
            CCLogger.error(TAG, "tokenInfoOf", "Unable to parse the stored access token", e);
            return null;
        }
    }

    @Nullable
    private static String tokenOf(@Nullable UserProfile profile) {
        AccessTokenInfo info = tokenInfoOf(profile);
        // An info with an empty token counts as logged out, so callers test only for null.
        if (info == null || TextUtils.isEmpty(info.getAccessToken())) {
            return null;
        }
        return info.getAccessToken();
    }

    /** The token of the selected event's login, else the app user's. */
    @Nullable
    public String getAccessToken() {
        return tokenOf(currentProfile());
    }

    @Nullable
    public String getAccessTokenForEvent(@Nullable String eventOid) {
        String token = tokenOf(profileForEvent(eventOid));
        // When the event has no token of its own, including a null or empty oid, the app user's
        // token is returned.
        return (token != null) ? token : tokenOf(appProfile);
    }

    @Nullable
    public AccessTokenInfo getAccessTokenInfo() {
        return tokenInfoOf(currentProfile());
    }

    @Nullable
    public AccessTokenInfo getAppAccessTokenInfo() {
        return tokenInfoOf(appProfile);
    }

    /**
     * Stores the token of a login (or a refreshed token): into the event's profile for an
     * event-level login (the token is limited to an event, or the event already has a profile),
     * otherwise into the app user's profile.
     */
    @WorkerThread
    public void saveAccessTokenFromSecureLogin(@NonNull AccessTokenInfo accessTokenInfo, @Nullable String eventOid) {
        // Event-level needs a non-empty oid plus either a token limited to an event or an existing
        // profile for that event; otherwise the token goes to the app profile.
        boolean eventLevel = !TextUtils.isEmpty(eventOid)
                && (accessTokenInfo.isEventLevelUser() || UserProfile.hasProfileForEvent(eventOid));
        UserProfile profile = eventLevel ? UserProfile.getEventProfile(eventOid) : findAppProfile();
        // A missing row is created here, tied to the event only for an event-level login.
        if (profile == null) {
            profile = new UserProfile();
            profile.setEventOid(eventLevel ? eventOid : null);
        }
        profile.setAccessToken(accessTokenInfo.toString());
        // An empty ident in the token leaves an earlier stored ident in place.
        if (!TextUtils.isEmpty(accessTokenInfo.getIdent())) {
            profile.setIdent(accessTokenInfo.getIdent());
        }
        profile.save();
        // Reloading after the save makes the cached profiles and getters see the new token.
        reload();
    }

    /**
     * Stores the hub user JSON of a login for the event (null = the app user).
     */
    @WorkerThread
    public void saveUserJson(@NonNull JSONObject userJson, @Nullable String eventOid) {
        // An empty oid targets the app profile, the same rule findAppProfile applies.
        UserProfile profile = TextUtils.isEmpty(eventOid) ? findAppProfile() : UserProfile.getEventProfile(eventOid);
        if (profile == null) {
            profile = new UserProfile();
            profile.setEventOid(TextUtils.isEmpty(eventOid) ? null : eventOid);
        }
        // The previous user JSON is kept as the last user JSON before being overwritten.
        if (profile.getUserJson() != null) {
            profile.setLastUserJson(profile.getUserJson());
        }
        profile.setUserJson(userJson.toString());
        // Example: ["e1","e2"] is stored as "e1,e2"; when the key is absent the stored column
        // keeps its old value.
        JSONArray events = extra(userJson).optJSONArray("associated_events");
        if (events != null) {
            List<String> oids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                oids.add(events.optString(i));
            }
            profile.setAssociatedEvents(TextUtils.join(",", oids));
        }
        profile.save();
        reload();
    }

    public boolean isAuthenticatedAsAppUser() {
        return tokenOf(appProfile) != null;
    }

    /**
     * True with a login for the event, or an app-level login that is not limited to another event.
     */
    public boolean isAuthenticatedInEvent(@Nullable String eventOid) {
        // An event's own login wins; otherwise the app login counts only when it is not
        // event-level or is limited to this very event, so an app login limited to E1 is false for
        // E2 and true for E1.
        if (tokenOf(profileForEvent(eventOid)) != null) {
            return true;
        }
        AccessTokenInfo appInfo = tokenInfoOf(appProfile);
        if (appInfo == null || TextUtils.isEmpty(appInfo.getAccessToken())) {
            return false;
        }
        return !appInfo.isEventLevelUser() || TextUtils.equals(appInfo.getLimitedTo(), eventOid);
    }

    // *********************************************************
    // Profile
    // ---------------------------------------------------------

    @NonNull
    private static JSONObject extra(@Nullable JSONObject userJson) {
        if (userJson == null) {
            return new JSONObject();
        }
        JSONObject extra = userJson.optJSONObject("extra");
        // User fields may sit under "extra" or at the top level; a null JSON gives an empty object
        // so every optXxx call falls to its default.
        return (extra != null) ? extra : userJson;
    }

    /** The user JSON of the current profile ("extra" part), empty when there is none. */
    @NonNull
    private JSONObject userInfo() {
        UserProfile profile = currentProfile();
        return extra(profile != null ? profile.getUserInfoJson() : null);
    }

    @Nullable
    private String userString(String key) {
        JSONObject info = userInfo();
        // Missing keys and JSON nulls both give null, so a JSON null never comes back as text.
        if (!info.has(key) || info.isNull(key)) {
            return null;
        }
        return info.optString(key);
    }

    @Nullable
    public String getOid() {
        return userString("oid");
    }

    public String getIdent() {
        // The ident is looked up in order: the profile's ident column, the user JSON, then the
        // stored token.
        UserProfile profile = currentProfile();
        if (profile != null && !TextUtils.isEmpty(profile.getIdent())) {
            return profile.getIdent();
        }
        String ident = userString("ident");
        if (ident == null) {
            AccessTokenInfo info = tokenInfoOf(profile);
            if (info != null && !TextUtils.isEmpty(info.getIdent())) {
                ident = info.getIdent();
            }
        }
        return ident;
    }

    @Nullable
    public String getFirstName() {
        return userString("first_name");
    }

    @Nullable
    public String getLastName() {
        return userString("last_name");
    }

    @Nullable
    public String getRegistrationEmail() {
        // registration_email is preferred and email is the fallback.
        String email = userString("registration_email");
        return (email != null) ? email : userString("email");
    }

    @Nullable
    public String getInvitationExtRef() {
        return userString("invitation_ext_ref");
    }

    @Nullable
    public String getInvitationSource() {
        return userString("invitation_source");
    }

    @Nullable
    public String getUserIconUrl() {
        // avatar_url is preferred and icon_url is the fallback.
        String url = userString("avatar_url");
        return (url != null) ? url : userString("icon_url");
    }

    @Nullable
    public String getMetricId() {
        String metricId = userString("metric_id");
        // Without a metric_id the user's oid is used.
        return (metricId != null) ? metricId : getOid();
    }

    /**
     * "First Last", or the e-mail, or the ident when there is no name.
     */
    @Nullable
    public String displayName() {
        // Example: first "Ann" and no last name give "Ann"; with neither name, the e-mail is
        // returned, then the ident.
        String name = userString("display_name");
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        String first = getFirstName();
        String last = getLastName();
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            builder.append(first);
        }
        if (!TextUtils.isEmpty(last)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(last);
        }
        if (builder.length() > 0) {
            return builder.toString();
        }
        String email = getRegistrationEmail();
        return !TextUtils.isEmpty(email) ? email : getIdent();
    }

    /** The custom fields of the user (name to value), null when there are none. */
    @Nullable
    public Map<String, String> getCustomFieldsMap() {
        JSONObject fields = userInfo().optJSONObject("custom_fields");
        if (fields == null) {
            return null;
        }
        // Each value is read with optString, so non-string values come back as their text; an
        // empty object gives an empty map rather than null.
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fields.optString(key));
        }
        return map;
    }

    /** True when a hub user (with an oid or ident) is stored. */
    public boolean hasProfileInfo() {
        // Needs a token in the current profile plus either an oid or a non-empty ident.
        return getAccessToken() != null && (getOid() != null || !TextUtils.isEmpty(getIdent()));
    }

    public boolean isPollTester() {
        return userInfo().optBoolean("poll_tester", false);
    }

    public boolean isTemp() {
        return userInfo().optBoolean("is_temp", false);
    }

    public boolean canPreviewEvents() {
        // Read only from the app profile, whatever event is selected.
        return isAuthenticatedAsAppUser() && extra(appProfile != null ? appProfile.getUserInfoJson() : null)
                .optBoolean("can_preview_events", false);
    }

    private static boolean jsonListContains(@Nullable JSONArray array, @Nullable String value) {
        if (array == null || value == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            // Elements are compared in their string form, so a numeric entry can match its digits.
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the user has a profile in the event or the event is one of the user's events.
     */
    public boolean isAssociatedWithEvent(@Nullable String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return false;
        }
        // Checks in order: a stored profile for the event, the current profile's comma-separated
        // associated events column, then the associated_events array of the user JSON.
        if (profileForEvent(eventOid) != null) {
            return true;
        }
        UserProfile profile = currentProfile();
        if (profile != null) {
            String csv = profile.getAsString(UserProfile.ASSOCIATED_EVENTS_KEY);
            if (!TextUtils.isEmpty(csv) && Arrays.asList(csv.split(",")).contains(eventOid)) {
                return true;
            }
        }
        return jsonListContains(userInfo().optJSONArray("associated_events"), eventOid);
    }

    /** True when the event removed the user (the hub lists it in blocked_events). */
    public boolean isBlockedFromEvent(@Nullable String eventOid) {
        UserProfile profile = profileForEvent(eventOid);
        // Uses that event's stored profile when there is one, else the current profile.
        JSONObject info = (profile != null) ? extra(profile.getUserInfoJson()) : userInfo();
        return jsonListContains(info.optJSONArray("blocked_events"), eventOid);
    }

    /** Whether the user's attendee profile shows on the event's attendee list (default true). */
    public boolean isVisibleOnAttendeeList(@Nullable String eventOid) {
        UserProfile profile = profileForEvent(eventOid);
        JSONObject info = (profile != null) ? extra(profile.getUserInfoJson()) : userInfo();
        // Defaults to visible when the flag is absent.
        return info.optBoolean("visible_on_attendee_list", true);
    }

    // *********************************************************
    // Server
    // ---------------------------------------------------------

    /**
     * Fetches the user of the selected event (or the app user) from the hub and stores it. The
     * answer is the user JSON, optionally wrapped in "user". Broadcasts userUpdated when it
     * changed. Does nothing when not logged in.
     */
    @WorkerThread
    public void updateSynchronously() {
        String eventOid = Event.getSelectedEventOid();
        // With no selected event only the app token counts; with one, the event token or else the
        // app token.
        String token = TextUtils.isEmpty(eventOid) ? tokenOf(appProfile) : getAccessTokenForEvent(eventOid);
        if (token == null) {
            return;
        }
        try {
            CompassUriBuilder builder = new CompassUriBuilder(USER_PROFILE_URL);
            if (!TextUtils.isEmpty(eventOid)) {
                builder.appendQueryParameter("event_oid", eventOid);
            }
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
            // Transport errors and empty answers are logged and end the update without changing
            // anything.
            if (result == null || result.getError() != null || result.getResult() == null) {
                CCLogger.warn(TAG, "updateSynchronously", "Unable to fetch the user profile");
                return;
            }
            Object object = result.getResult().getObject();
            // The answer may be a parsed object or its text; any other shape is ignored.
            JSONObject json = (object instanceof JSONObject) ? (JSONObject) object
                    : (object instanceof String ? new JSONObject((String) object) : null);
            if (json == null) {
                return;
            }
            JSONObject userJson = json.optJSONObject("user") != null ? json.optJSONObject("user") : json;
            // The answer is stored into the event's profile only when one exists, else into the
            // app profile.
            UserProfile profile = TextUtils.isEmpty(eventOid) ? findAppProfile()
                    : (UserProfile.hasProfileForEvent(eventOid) ? UserProfile.getEventProfile(eventOid) : findAppProfile());
            String before = (profile != null) ? profile.getUserJson() : null;
            // A missing profile gives a null event oid, so saveUserJson creates an app profile.
            String profileEvent = (profile != null) ? profile.getEventOid() : null;
            saveUserJson(userJson, profileEvent);
            // The broadcast goes out only when the stored text differs from the new JSON text.
            if (!TextUtils.equals(before, userJson.toString())) {
                broadcastUserChanged();
            }
        } catch (JSONException | RuntimeException e) {
            CCLogger.error(TAG, "updateSynchronously", "Unable to update the user: " + e.getLocalizedMessage(), e);
        }
    }
}
