/*
 * Builds web service Uris around an Android Uri.Builder. A UrlType gives a "<hub>/name" template,
 * which goes through the string constructor. There any "<" placeholder is replaced by the current
 * host provider, with a StaticHostProvider used when there is no provider or a placeholder is
 * left. Paths and query parameters are then appended in a chain, and build or toString gives the
 * result. refreshEventSpecificUrlMapping switches the data center used for later substitutions, so
 * a builder made before a switch keeps its old host.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Locale;

/**
 * Builds the app's URLs. A UrlType gives the template "&lt;hub&gt;/&lt;type name in lower
 * case&gt;", whose host placeholder is resolved through the HostProvider of the current data
 * center; paths and query parameters are then added as on a Uri.Builder. A builder made from a
 * string resolves a placeholder in it the same way, and leaves other URLs (nx://, absolute) as
 * they are.
 */
public class CompassUriBuilder {

    /**
     * Each constant's name, in lower case, is its URL path, so renaming a constant changes the URL
     * it builds.
     */
    public enum UrlType {
        EVENT_DETAILS_V2,
        V3_ANALYTICS,
        V3_ATTENDEE_VISIBILITY,
        V3_BOOKMARK_URL,
        V3_CHECK_EVENT_ACCESS,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_CONTACTS_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_EVENT_FETCH_URL,
        V3_EVENT_LIST_DIRECTORY,
        V3_EVENT_THEME,
        V3_EXTERNAL_APPOINTMENT,
        V3_GALLERY_URL,
        V3_GAME,
        V3_GLOBAL_EVENT_LIST_DIRECTORY,
        V3_HAS_HIDDEN_ATTENDEES_URL,
        V3_LIVE_QA_STATE,
        V3_MESSAGING,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_NOTES_URL,
        V3_NOTIFICATIONS,
        V3_ONLINE_EVENT_GUIDE,
        V3_PUSH_NOTIFICATIONS,
        V3_SESSION_REGISTRATION_URL,
        V3_SHARES_URL,
        V3_SURVEY_RESPONDENT_URL,
        V3_SYNC_ATTENDEES,
        V3_SYNC_ROW_COUNTS,
        V3_SYNC_USER_AGGREGATE;

        /** The unresolved URL of the type: "&lt;hub&gt;/" + the name in lower case. */
        @NonNull
        public String template() {
            // Example: V3_GAME gives "<hub>/v3_game". Locale.US keeps lower-casing the same on
            // devices with other locales.
            return "<hub>/" + name().toLowerCase(Locale.US);
        }
    }

    private final Uri.Builder builder;

    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    /** A null type gives an empty builder. */
    public CompassUriBuilder(@Nullable UrlType urlType) {
        // A null type parses the empty string, giving a builder with no scheme, host or path.
        this(urlType != null ? urlType.template() : "");
    }

    /** The type's URL for one item (an event, for V3_CHECK_EVENT_ACCESS): its oid is the next path segment. */
    public CompassUriBuilder(@Nullable UrlType urlType, @Nullable String oid) {
        this(urlType);
        // A null or empty oid appends nothing, leaving the type's bare URL.
        if (!TextUtils.isEmpty(oid)) {
            appendPath(oid);
        }
    }

    public CompassUriBuilder(@NonNull String url) {
        // The host is substituted only here, once; buildUpon then keeps the parsed scheme,
        // authority, path and query for appending.
        builder = Uri.parse(substituteHost(url)).buildUpon();
    }

    private static String substituteHost(String url) {
        if (url == null || !url.contains("<")) {
            return url;
        }
        HostProvider provider = HostProviderManager.getProvider();
        if (provider == null) {
            provider = new StaticHostProvider();
        }
        String resolved = provider.substituteHost(url);
        // A second pass with the static table fills any placeholder the data center's provider
        // left unresolved.
        if (resolved != null && resolved.contains("<")) {
            // The data center's table has no value for this placeholder.
            resolved = new StaticHostProvider().substituteHost(resolved);
        }
        return resolved;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public CompassUriBuilder appendPath(String segment) {
        // appendPath encodes the segment, for example "a b" becomes "a%20b"; appendEncodedPath
        // takes it as it is.
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendEncodedPath(String segment) {
        builder.appendEncodedPath(segment);
        return this;
    }

    /** Sets the whole (already encoded) path, e.g. "nx://detail" on an empty builder. */
    public CompassUriBuilder _encodedPath(String path) {
        // Replaces the whole path, including segments appended earlier.
        builder.encodedPath(path);
        return this;
    }

    /** Same as _encodedPath. */
    public CompassUriBuilder encodedPath(String path) {
        return _encodedPath(path);
    }

    public Uri build() {
        return builder.build();
    }

    @NonNull
    @Override
    public String toString() {
        return build().toString();
    }

    public static String getAppOid() {
        return ApplicationDelegate.getAppOid();
    }

    /** Where the survey respondent token of the event is requested. */
    public static String getSurveyRespondentUrl(String eventOid) {
        // The event oid becomes the last path segment; an empty oid gives the type's bare URL.
        return new CompassUriBuilder(UrlType.V3_SURVEY_RESPONDENT_URL, eventOid).toString();
    }

    /** The online event guide's page of one item: ".../&lt;table&gt;/&lt;oid&gt;". */
    public static String buildOEGDetailPageUrl(String tableName, String oid) {
        // Example: table "speakers" and oid "42" give "<resolved
        // hub>/v3_online_event_guide/speakers/42"; an empty part is skipped.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
        if (!TextUtils.isEmpty(tableName)) {
            uriBuilder.appendPath(tableName);
        }
        if (!TextUtils.isEmpty(oid)) {
            uriBuilder.appendPath(oid);
        }
        return uriBuilder.toString();
    }

    /**
     * Called when the selected event changes: URLs are resolved with the event's data center
     * from now on (the app's data center when no event is selected).
     */
    public static void refreshEventSpecificUrlMapping(@Nullable String eventOid) {
        // While the manager is disabled, the current data center is left unchanged.
        if (!HostProviderManager.isEnabled()) {
            return;
        }
        // An empty event oid selects the app data center; otherwise getEventDataCenter falls back
        // to the app's data center when the event has none stored.
        HostProviderManager.setCurrentDataCenter(TextUtils.isEmpty(eventOid)
                ? PreferencesHelper.getSelectedAppDataCenter()
                : PreferencesHelper.getEventDataCenter(eventOid));
    }
}
