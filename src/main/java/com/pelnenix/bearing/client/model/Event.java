/*
 * Models one event record and keeps the app-wide "selected event" as a JSON snapshot held in a
 * static field and guarded by a lock. Selecting an event, whether from JSON, from an Event or by
 * oid, stores the snapshot and then runs selectedEventDidChange. That method broadcasts the old
 * and new oids, switches the active event database, reloads the user and rebuilds HTTP and URL
 * state. The property map built in propertyNamesAndTypes decides which fields toJSON and fromJSON
 * carry, so the snapshot only round-trips what that map lists. Saving an event also pushes an
 * entry to Firebase App Indexing, and static queries list events from the local store.
 */
package com.pelnenix.bearing.client.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** An event object.
 **/
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName="events")
@Instrumented
public class Event extends SyncObject implements Parcelable {

    public static final String TAG = Event.class.getSimpleName();
    /**
     * Shared by every Event: getDateFormatter overwrites its time zone on each call, so a
     * formatter obtained earlier may be re-zoned by a later caller and should be used right away.
     */
    @SuppressLint("SimpleDateFormat") private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The selected event is held only as a JSON copy, so getSelectedEvent builds a fresh Event on
     * every call. Read and write it only inside EVENT_LOCK.
     */
    private static JSONObject _selectedEvent = null;
    private static final Object EVENT_LOCK = new Object();
    /**
     * Gates the verbose CCLogger calls in the selection methods; with false they are skipped.
     */
    private static final Boolean DEBUG = false;

    /**
     * Each constant's string is the token looked up in the event's "features" list by
     * featureEnabled. Several tokens differ from the constant names, for example SURVEY is
     * "surveys" and HIDE_EVENT_SCHEDULE is "hidden_event_schedule", so always match on value().
     */
    public enum Feature {
        GIF("gif"),
        EXTERNAL_SHARING("external_sharing"),
        INTERNAL_SHARING("internal_sharing"),
        SOCIAL_FEED("social_feed"),
        SURVEY("surveys"),
        POLL("polls"),
        MESSAGING("attendee_messaging"),
        GROUP_MESSAGING("group_messaging"),
        ATTENDEE_LIST_VISIBILITY("attendee_list_visibility"),
        BEACON_TRIGGERS("beacon_triggers"),
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        GAME("game"),
        SOCIAL_WALL("social_wall"),
        SESSION_RULES("session_rules"),
        HIDE_EVENT_SCHEDULE("hidden_event_schedule"),
        SINGLE_TRACK_EVENT("single_track_event"),
        ATTENDEE_PROFILE_SETUP("attendee_profile_setup"),
        NEW_ATTENDEE_EXPERIENCE("new_attendee_experience"),
        MY_BADGE("my_badge"),
        ACTIVITY_FEED_REQUIRE_LOGIN("activity_feed_require_login"),
        ATTENDEE_ADJUSTABLE_TIMEZONE("attendee_adjustable_timezone");

        String name;

        Feature(String name) {
            this.name = name;
        }

        public String value() {
            return name;
        }
    }

    /**
     * Each value is a key read as a boolean from the JSON text stored in the "compliance"
     * property; see isComplianceFeatureEnabled.
     */
    public enum ComplianceFeature {
        CHECKIN("checkin"),
        MESSAGING("messaging");

        String value;

        ComplianceFeature(String complianceFeature) {
            value = complianceFeature;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Extends the superclass map with this table's columns and builds a new map on every call. The
     * class here drives conversion in toJSON and fromJSON: Boolean and Long get typed handling,
     * while everything else, including last_update's Date, is read and written as a string. A
     * property missing from this map is dropped whenever an event passes through the
     * selected-event snapshot.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();

        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("short_name", String.class);
        propertyNamesAndTypes.put("event_description", String.class);
        propertyNamesAndTypes.put("time_zone", String.class);
        propertyNamesAndTypes.put("start_date", String.class);
        propertyNamesAndTypes.put("end_date", String.class);
        propertyNamesAndTypes.put("start_datetime", String.class);
        propertyNamesAndTypes.put("end_datetime", String.class);
        propertyNamesAndTypes.put("sync_url", String.class);
        propertyNamesAndTypes.put("database_url", String.class);
        propertyNamesAndTypes.put("database_size", String.class);
        propertyNamesAndTypes.put("asset_packages", String.class);
        propertyNamesAndTypes.put("event_directory_icon_url", String.class);
        propertyNamesAndTypes.put("event_url", String.class);
        propertyNamesAndTypes.put("api_url", String.class);
        propertyNamesAndTypes.put("event_thumb_url", String.class);
        propertyNamesAndTypes.put("features", String.class);
        propertyNamesAndTypes.put("invite_only", Boolean.class);
        propertyNamesAndTypes.put("locality", String.class);
        propertyNamesAndTypes.put("venue", String.class);
        propertyNamesAndTypes.put("published", Boolean.class);
        propertyNamesAndTypes.put("is_private", Boolean.class);
        propertyNamesAndTypes.put("is_hidden", Boolean.class);
        propertyNamesAndTypes.put("cc_branding", Boolean.class);
        propertyNamesAndTypes.put("checkin_disabled", Boolean.class);
        propertyNamesAndTypes.put("rating_disabled", Boolean.class);
        propertyNamesAndTypes.put("activity_scheduling_disabled", Boolean.class);
        propertyNamesAndTypes.put("is_downloaded", Boolean.class);
        propertyNamesAndTypes.put("event_secret", String.class);
        propertyNamesAndTypes.put("feeds", String.class);
        propertyNamesAndTypes.put("last_update", Date.class);
        propertyNamesAndTypes.put("game_settings_url", String.class);
        propertyNamesAndTypes.put("inactive_limit_seconds", Long.class);
        propertyNamesAndTypes.put("default_home", String.class);
        propertyNamesAndTypes.put("content_mode", String.class);
        propertyNamesAndTypes.put("compliance", String.class);
        propertyNamesAndTypes.put("attendee_attachments_api", String.class);
        propertyNamesAndTypes.put("appointment_mode", String.class);
        propertyNamesAndTypes.put("session_capacity_integration_enabled", Boolean.class);
        propertyNamesAndTypes.put("login_required", Boolean.class);
        propertyNamesAndTypes.put("package_encryption_key", String.class);

        return propertyNamesAndTypes;
    }

    /**
     * Rebuilds the whole property map on each call and returns its keys, in insertion order with
     * superclass keys first.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a key not in the map, which fromJSON relies on to skip unknown properties.
     */
    @Override
    public Class<?> propertyType(String key) {
        return propertyNamesAndTypes().get(key);
    }

    /**
     * Returns a new Event decoded from the snapshot, or null when nothing is selected. Changes to
     * the returned object do not reach the stored selection.
     */
    @Nullable
    public static Event getSelectedEvent() {
        return fromJSON(getSelectedEventJSON());
    }

    /**
     * Returns the shared snapshot itself, not a copy, so callers inside this class must not modify
     * it.
     */
    private static JSONObject getSelectedEventJSON() {
        synchronized (EVENT_LOCK) {
            return _selectedEvent;
        }
    }

    public static boolean isSelectedEventEmpty() {
        return (null == getSelectedEventJSON());
    }

    /**
     * Wraps the thumbnail URL, which may be null, in a loadable bound to the APP database context.
     */
    public ListLoadable getEventIcon()
    {
        String url = this.getEventThumbUrl();
        ListLoadable loadable = new ListLoadable(url, DBContext.DBContextType.APP);
        return loadable;
    }

    /**
     * Used when the event comes in as raw JSON. It announces the change with localEvent false, so
     * selectedEventDidChange skips the theme and metadata cache refresh. The oid is read with
     * optString, so a JSON object without "oid" is announced with an empty string rather than
     * null.
     */
    @Deprecated
    public static void setSelectedEvent(@Nullable JSONObject event)
    {
        if (DEBUG) CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event));

        String oldeventOid = Event.getSelectedEventOid();

        if (event != null) {
            String eventOid = event.optString("oid");
            try {
                synchronized (EVENT_LOCK) {
                    // Serializes and reparses the input so the stored snapshot is independent of
                    // the caller's object. If the reparse throws, the previous snapshot stays in
                    // place, but the change below is still announced with the new oid.
                    _selectedEvent = new JSONObject(JSONObjectInstrumentation.toString(event));
                }
            } catch (JSONException e) { }
            Event.selectedEventDidChange(false, oldeventOid, eventOid);
        } else {
            synchronized (EVENT_LOCK) {
                if (_selectedEvent != null) {
                    _selectedEvent = null;
                }
            }
            Event.selectedEventDidChange(false, oldeventOid, null);
        }
    }

    /**
     * Does nothing for a null or empty oid, or when that oid is already selected. Otherwise it
     * loads the record from the database and selects it only if the record exists and is marked
     * downloaded.
     */
    @Deprecated
    public static void setSelectedEvent(String eventOid) {
        if (DEBUG) CCLogger.log(TAG, "setSelectedEvent", String.format("selecting eventOid = %s", eventOid));

        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        if (Event.getSelectedEventOid() == null || !Event.getSelectedEventOid().equals(eventOid)) {
            Event event = (Event) Event.findFirstByOid(Event.class, eventOid);
            if (event != null && event.isDownloaded()) {
                Event.setSelectedEvent(event);
            }
        }
    }

    /**
     * Stores the given event's properties as the selected event without announcing a change
     * when it is the same event as the one already selected; otherwise selects it.
     * @return Whether or not the selected event was changed.
     */
    @Deprecated
    public static boolean updateSelectedEvent(Event newSelectedEvent) {

        if (newSelectedEvent == null) {
            return false;
        }

        Event oldSelectedEvent = Event.getSelectedEvent();

        boolean setAsSelectedEvent = true;

        if (oldSelectedEvent != null && newSelectedEvent.sameAs(oldSelectedEvent)) {

            setAsSelectedEvent = false;

            synchronized (EVENT_LOCK) {
                // Refreshes the stored properties of the already selected event without calling
                // selectedEventDidChange, so no broadcast, database switch or client reset
                // happens.
                _selectedEvent = newSelectedEvent.toJSON();
            }
        }

        if (setAsSelectedEvent) {
            Event.setSelectedEvent(newSelectedEvent);
        }

        return setAsSelectedEvent;
    }

    /**
     * Stores toJSON's snapshot, or clears it for null. It then announces the change with
     * localEvent true, so for a non-null event the theme and entity metadata caches are also
     * refreshed.
     */
    @Deprecated
    public static void setSelectedEvent(Event event)
    {
        if (DEBUG) CCLogger.log(TAG, "setSelectedEvent", String.format("event = %s", event));

        String oldEventOid = Event.getSelectedEventOid();
        synchronized (EVENT_LOCK) {
            if (event != null) {
                _selectedEvent = event.toJSON();
            } else {
                _selectedEvent = null;
            }
        }

        if ( event != null) {
            selectedEventDidChange(true, oldEventOid, event.getOid());
        } else {
            selectedEventDidChange(true, oldEventOid, null);
        }
    }

    /**
     * Returns null when time_zone is unset. Per java.util.TimeZone, an unrecognised id yields GMT
     * rather than null.
     */
    public TimeZone timeZone() {
        if (this.getTimeZone() != null) {
            return TimeZone.getTimeZone(this.getTimeZone());
        }
        return null;
    }

    public List<String> getFeatures() {
        return getAsList("features");
    }

    public void setFeatures(List<String> value) {
        put("features", value);
    }

    public void setFeatures(String value) {
        put("features", value);
    }

    public String getName() {
        return getAsString("name");
    }
    public void setName(String value) {
        put("name", value);
    }

    public String getShortName() {
        return getAsString("short_name");
    }
    public void setShortName(String value) {
        put("short_name", value);
    }

    public String getEventDescription() {
        return getAsString("event_description");
    }
    public void setEventDescription(String value) {
        put("event_description", value);
    }

    public String getTimeZone() {
        return getAsString("time_zone");
    }
    public void setTimeZone(String value) {
        put("time_zone", value);
    }

    /**
     * Reconfigures and returns the single static formatter, not a copy. With no event zone,
     * setTimeZone receives null.
     */
    public SimpleDateFormat getDateFormatter() {
        TimeZone tz = this.timeZone();
        SimpleDateFormat df = Event.EVENT_DATE_FORMAT;
        df.setTimeZone(tz);
        return df;
    }

    /**
     * Parses a yyyy-MM-dd string from the given key in the event's zone and returns it as a
     * Calendar in that zone.
     */
    Calendar getCalendar(String key) {
        Date date;
        try {
            date = this.getDateFormatter().parse(this.getAsString(key));
        } catch (ParseException err) {
            // A value that does not fit yyyy-MM-dd falls back to the start date, so getEndCalendar
            // on a malformed end_date returns the start day.
            date = getStartDate();
        }
        Calendar retVal = Calendar.getInstance(this.timeZone());
        retVal.setTime(date);
        return retVal;
    }

    public Calendar getStartCalendar() {
        return getCalendar("start_date");
    }

    public Date getStartDate() {
        return getDate("start_date", this.timeZone());
    }

    public Date getStartDateUtc() {
        return getDate("start_date", TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate(Date date) {
        put("start_date", SyncObject.getDateHelper().formatForDbDateOnly(date));
    }

    public void setStartDate(String value) {
        put("start_date", value);
    }

    public Date getEndDate() {
        return getDate("end_date", this.timeZone());
    }
    public Date getEndDateUtc() {
        return getDate("end_date", TimeZone.getTimeZone("UTC"));
    }

    public Calendar getEndCalendar() {
        return getCalendar("end_date");
    }

    public void setEndDate(Date date) {
        put("end_date", SyncObject.getDateHelper().formatForDbDateOnly(date));
    }

    public void setEndDate(String value) {
        put("end_date", value);
    }

    public Date getStartDatetime() {
        return DateUtility.stringToDate("yyyy-MM-dd'T'HH:mm:ss'Z'", getAsString("start_datetime"), this.timeZone());
    }

    public void setStartDatetime(Date date) {
        put("start_datetime", DateUtility.formatDatetimeForRESTURL(date));
    }

    public void setStartDatetime(String value) {
        put("start_datetime", value);
    }

    public Date getEndDatetime() {
        return DateUtility.stringToDate("yyyy-MM-dd'T'HH:mm:ss'Z'", getAsString("end_datetime"), TimeZone.getTimeZone(this.getTimeZone()));
    }

    public void setEndDatetime(Date date) {
        put("end_datetime", DateUtility.formatDatetimeForRESTURL(date));
    }

    public void setEndDatetime(String value){
        put("end_datetime", value);
    }

    public String getSyncUrl() {
        return getAsUrl("sync_url");
    }

    public void setSyncUrl(String value) {
        put("sync_url", value);
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }
    public void setDatabaseUrl(String value) {
        put("database_url", value);
    }

    public String getDatabaseSize() {
        return getAsString("database_size");
    }
    public void setDatabaseSize(String value) {
        put("database_size", value);
    }

    public String getAssetPackages() {
        return getAsString("asset_packages");
    }
    public void setAssetPackages(String value) {
        put("asset_packages", value);
    }

    public String getEventDirectoryIconUrl() {
        return getAsString("event_directory_icon_url");
    }
    public void setEventDirectoryIconUrl(String value) {
        put("event_directory_icon_url", value);
    }

    public String getEventUrl() {
        return getAsUrl("event_url");
    }
    public void setEventUrl(String value) {
        put("event_url", value);
    }

    public String getApiUrl() {
        return getAsUrl("api_url");
    }
    public void setApiUrl(String value) {
        put("api_url", value);
    }

    public String getEventThumbUrl() {
        return getAsUrl("event_thumb_url");
    }
    public void setEventThumbUrl(String value) {
        put("event_thumb_url", value);
    }

    public Boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }
    public void setInviteOnly(Boolean value) {
        put("invite_only", value);
    }

    public void setLocality(String locality) {
        put("locality", locality);
    }

    public String getLocality() {
        return getAsString("locality");
    }
    public String getVenue() {
        return getAsString("venue");
    }
    public void setVenue(String value){
        put("venue", value);
    }

    /**
     * Only an explicit published=false counts as preview; a missing value means not a preview.
     */
    public Boolean isPreview() {
        return Boolean.FALSE.equals(this.getPublished());
    }

    public void setPreview(Boolean value) {
        setPublished(!value);
    }


    public Boolean getPublished() {
        return getAsBoolean("published");
    }
    public void setPublished(Boolean value) {
        put("published", value);
    }

    public Boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }
    public void setIsPrivate(Boolean value) {
        put("is_private", value);
    }

    public Boolean getCcBranding() {
        return getAsBoolean("cc_branding");
    }
    public void setCcBranding(Boolean value) {
        put("cc_branding", value);
    }

    /**
     * Only a stored true counts as disabled, so a null value from getAsBoolean leaves it enabled; the
     * same holds for isRatingEnabled. An event without the flag has check-in enabled.
     */
    public Boolean isCheckinEnabled() {
        return !Boolean.TRUE.equals(getAsBoolean("checkin_disabled"));
    }

    public Boolean getCheckinDisabled() {
        return getAsBoolean("checkin_disabled");
    }
    public void setCheckinDisabled(Boolean value) {
        put("checkin_disabled", value);
    }

    public Boolean isRatingEnabled() {
        return !Boolean.TRUE.equals(getAsBoolean("rating_disabled"));
    }


    public Boolean getRatingDisabled() {
        return getAsBoolean("rating_disabled");
    }
    public void setRatingDisabled(Boolean value) {
        put("rating_disabled", value);
    }

    /**
     * Same convention as check-in: scheduling stays enabled unless activity_scheduling_disabled is
     * stored as true.
     */
    public Boolean isSessionSchedulingEnabled() {
        return !Boolean.TRUE.equals(getAsBoolean("activity_scheduling_disabled"));
    }
    public void setActivitySchedulingDisabled(Boolean value) {
        put("activity_scheduling_disabled", value);
    }

    /**
     * Null-safe form of getIsDownloaded; a missing flag reads as not downloaded.
     */
    public Boolean isDownloaded() {
        return Boolean.TRUE.equals(getAsBoolean("is_downloaded"));
    }

    public Boolean getIsDownloaded() {
        return getAsBoolean("is_downloaded");
    }
    public void setIsDownloaded(Boolean value) {
        put("is_downloaded", value);
    }

    public Boolean getIsHidden(){
        return getAsBoolean("is_hidden");
    }
    public void setIsHidden(Boolean value){
        put("is_hidden", value);
    }

    public void setEventSecret(String secret) {
        put("event_secret", secret);
    }

    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setFeeds(String secret) {
        put("feeds", secret);
    }

    public String getFeeds() {
        return getAsString("feeds");
    }

    public Date getLastUpdate() {
        return getAsUTCDate("last_update");
    }

    public void setLastUpdate(Date date) {
        putUTC("last_update", date);
    }

    public String getGameSettingsUrl() {
        return getAsString("game_settings_url");
    }

    public void setGameSettingsUrl(String value) {
        put("game_settings_url", value);
    }

    public void setInactiveLimitSeconds(Long seconds) {
        put("inactive_limit_seconds", seconds);
    }

    public Long getInactiveLimitSeconds() {
        return getAsLong("inactive_limit_seconds");
    }

    public String getDefaultHome(){
        return getAsString("default_home");
    }

    public void setDefaultHome(String defaultHome){
        put("default_home", defaultHome);
    }

    public String getContentMode() { return getAsString("content_mode"); }

    public void setContentMode(String value) { put("content_mode", value); }

    public void setCompliance(String compliance) { put("compliance", compliance); }

    public String getAttendeeAttachmentsApi() { return getAsString("attendee_attachments_api"); }

    /**
     * Normalises the stored mode to one of native, other, external or none. When nothing is
     * stored, the ATTENDEE_APPOINTMENTS feature decides: with it the result is "native", without
     * it "none". Any other stored text, such as "custom", maps to "none".
     */
    public String getAppointmentMode() {
        String appointmentMode = getAsString("appointment_mode");
        if (TextUtils.isEmpty(appointmentMode)) {
            return featureEnabled(Feature.ATTENDEE_APPOINTMENTS) ? "native" : "none";
        }

        switch (appointmentMode) {
            case "native":
                return "native";
            case "other":
                return "other";
            case "external":
                return "external";
            default:
                return "none";
        }
    }

    public void setAppointmentMode(String value) { put("appointment_mode", value); }

    public boolean getSessionCapacityIntegrationEnabled() {
        return Boolean.TRUE.equals(getAsBoolean("session_capacity_integration_enabled"));
    }

    public void setSessionCapacityIntegrationEnabled(Boolean value) {
        put("session_capacity_integration_enabled", value);
    }

    public boolean isLoginRequired() {
        return Boolean.TRUE.equals(getAsBoolean("login_required"));
    }

    public void setLoginRequired(Boolean value) {
        put("login_required", value);
    }

    public String getCompliance() {
        return getAsString("compliance");
    }

    /**
     * Parses the compliance JSON on every call and reads the feature's key as a boolean. An empty
     * compliance string returns false. A missing key, a non-boolean value or invalid JSON throws,
     * is logged and also returns false; for example, {"checkin":true} gives true for CHECKIN and
     * false for MESSAGING.
     */
    public boolean isComplianceFeatureEnabled(final ComplianceFeature complianceFeature) {
        String compliance = getCompliance();
        if(TextUtils.isEmpty(compliance)) {
            return false;
        }

        try {
            JSONObject complianceJSON = new JSONObject(compliance);
            return complianceJSON.getBoolean(complianceFeature.getValue());
        } catch (JSONException e) {
            CCLogger.error(TAG, "isComplianceFeatureEnabled", "Unable to parse value - " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Only name, short_name, oid and time_zone appear here, and hashCode and equals are built on
     * this string.
     */
    @Override
	public String toString() {
		
		return getFormattedValues("name", "short_name", "oid", "time_zone");
	}
	
	@Override
	public int hashCode() {
		
		return toString().hashCode();
	}

    /**
     * Two events are equal when the hash codes of their toString strings match, so differences in
     * properties other than name, short_name, oid and time_zone do not affect equality.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (!(other instanceof Event)) {
            return false;
        }

        Event that = (Event) other;

        return this.hashCode() == that.hashCode();
    }

    /**
     * Adds is_downloaded to the columns the superclass already treats as ignorable.
     */
    @Override
    protected boolean isIgnorableColumn(String key) {

        return super.isIgnorableColumn(key) ||
                TextUtils.equals(key, "is_downloaded");
    }

    /**
     * After a successful save, where -1 marks failure, it publishes an App Indexing entry for the
     * event. Indexing runs asynchronously and its failure is only logged, so the returned row
     * result never depends on it.
     */
    @Override
    public long save() {
        long result = super.save();

        if (result != -1) {
            String scheme = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_scheme);
            String host = ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_default_host);

            Indexable.Builder eventBuilder = new Indexable.Builder()
                    .setName(getName());
            eventBuilder.setUrl(new Uri.Builder().scheme(scheme)
                    .authority(host)
                    .path(getOid())
                    .build()
                    .toString());

            eventBuilder.setDescription(" ");
            // The image is set only when a thumbnail URL exists, after BucketUtil.parseBucketFlag
            // processes it.
            if (!TextUtils.isEmpty(getEventThumbUrl())) {
                eventBuilder.setImage(BucketUtil.parseBucketFlag(getEventThumbUrl()));
            }

            // allow offline use of deep link which may not require login
            Indexable.Metadata.Builder metadataBuilder = new Indexable.Metadata.Builder();
            metadataBuilder.setWorksOffline(true);
            eventBuilder.setMetadata(metadataBuilder);

            // build the Indexable for AppIndex
            Indexable eventIndex = eventBuilder.build();
            FirebaseAppIndex.getInstance().update(eventIndex)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            CCLogger.error(TAG, "Failed to add app indexing to local device, exception: " + e);
                        }
                    });
        }

        return result;
    }

    /**
     * Applies a selection change across the app. In order, it resets the data center, broadcasts
     * the change, points storage at the new event's database, reloads the user, reinitialises the
     * HTTP client and remaps event-specific URLs. A null eventOid means nothing is selected.
     */
    @Deprecated
    private static void selectedEventDidChange(boolean localEvent, String previousEventOid, String eventOid)
    {
        if (DEBUG) CCLogger.log(TAG, "selectedEventDidChange", String.format("eventOid = %s, localEvent = %s", eventOid, localEvent));

        HostProviderManager.resetDataCenterToDefault();

        Intent intent = new Intent("com.pelnenix.eventDidChange");
        // The "oid" extra is a two-element CharSequence array with the previous oid first and the
        // new oid second; either entry may be null.
        intent.putExtra("oid", new CharSequence[]{previousEventOid, eventOid});
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

        StorageManager.setActiveEventDatabaseOid(eventOid);

        User.getInstance().reload();

        CompassHttpClient.reinitialize();
        CompassUriBuilder.refreshEventSpecificUrlMapping(eventOid);

        // Theme JSON and entity metadata are refreshed only for changes made through an Event
        // object or refresh(), and never when the selection was cleared.
        if (localEvent && eventOid != null) {
            Theme.refreshCachedThemeJson();
            EntityMetadata.invalidateCache();
        }
    }

    /** This makes it so clients don't know this detail of the implementation */
    public static void refresh() {
        
        String oid = Event.getSelectedEventOid();

        // Passing the same oid as both old and new reruns the full change sequence, including the
        // cache refresh when an event is selected, without changing the selection.
        Event.selectedEventDidChange(true, oid, oid);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes every property from propertyNames using the getter that matches its declared type. A
     * property that fails to convert is logged and left out, and the remaining properties are
     * still written.
     */
    public JSONObject toJSON() {
        Set<String> propertyNames = this.propertyNames();
        JSONObject json = new JSONObject();
        for (String name : propertyNames) {
            try {
                Class<?> type = this.propertyType(name);
                // Boolean and Long values go in as typed values so fromJSON can read them back
                // with optBoolean and optLong; every other type is stored as a string.
                if ( type.equals(Boolean.class) ) {
                    json.put(name, this.getAsBoolean(name));
                } else if ( type.equals(Long.class) ) {
                    json.put(name, this.getAsLong(name));
                } else {
                    json.put(name, this.getAsString(name));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "toJSON failed to parse object into JSON " + e.getMessage());
            }
        }
        return json;
    }

    /**
     * Returns null for a null or JSON-null input. Otherwise it copies each known property,
     * converted by its declared type; JSON keys not in propertyNames are ignored.
     */
    public static Event fromJSON(JSONObject json) {
        if ( null == json || json.equals(JSONObject.NULL)) {
            return null;
        } else {
            Event event = new Event();
            Set<String> propertyNames = event.propertyNames();
            for (String name : propertyNames) {
                // A missing or empty value is skipped so it stays unset, except
                // inactive_limit_seconds. That property is always written, and optLong turns a
                // missing value into 0, so an absent limit comes back as 0L rather than null.
                if (TextUtils.isEmpty(json.optString(name)) && !"inactive_limit_seconds".equals(name)) {
                    continue;
                }

                Class<?> type = event.propertyType(name);
                // skip properties without a known type
                if (type == null) {
                    continue;
                }
                if (type.equals(Boolean.class)) {
                    event.put(name, json.optBoolean(name));
                } else if (type.equals(Long.class)) {
                    event.put(name, json.optLong(name));
                } else {
                    event.put(name, json.optString(name));
                }
            }
            return event;
        }
    }

	/**
	 * Reads the oid under the lock without building an Event. It returns null when nothing is
	 * selected or the snapshot has no "oid" key, because getString throws in that case.
	 */
	public static String getSelectedEventOid() {
		synchronized (EVENT_LOCK) {
            if (_selectedEvent != null) {
                try {
                    return _selectedEvent.getString("oid");
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }


	@Nullable
    public static TimeZone getSelectedEventTimeZone() {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            return null;
        }

        return TimeZone.getTimeZone(event.getTimeZone());
    }

    /**
     * Parcel support goes through the private constructor, which hands the parcel to SyncObject.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>(){
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private Event(Parcel in) {
        super(in);
    }

    /**
     * Needed because declaring the private Parcel constructor removes the implicit no-argument
     * one.
     */
    public Event() {
        //Default constructor for CREATOR
    }
    
    /**
     * True once the current time given by GuideHelper.getToday for the event's zone reaches the
     * end. The branch depends on whether the selected event is a NAX event, not on this event's
     * own features.
     */
    public boolean hasEnded() {
        TimeZone timezone = TimeZone.getTimeZone(getTimeZone());
        Calendar endDate = Calendar.getInstance(timezone);

        // The new-attendee-experience path uses the exact end datetime, while the other path uses
        // the date-only end_date.
        if (isNAXEventSelected()){
            endDate.setTime(getEndDatetime());
        } else {
            endDate.setTime(getEndDate());
            // The event is not over until the end of the end date.
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
            endDate.set(Calendar.MILLISECOND, 999);
        }

        // compareTo >= 0 means the end moment itself already counts as ended.
        return GuideHelper.getToday(timezone).compareTo(endDate) >= 0;
    }

    /**
     * The NAX path requires the start datetime to be strictly before now. The date-only path also
     * counts any moment on the start day itself, so an event starting later today already reports
     * as started.
     */
    public boolean hasStarted() {
        TimeZone timezone = TimeZone.getTimeZone(getTimeZone());
        Calendar today = GuideHelper.getToday(timezone);

        Calendar startDate = Calendar.getInstance(timezone);
        if (isNAXEventSelected()){
            startDate.setTime(getStartDatetime());
            return startDate.before(today);
        } else {
            startDate.setTime(getStartDate());
            return (DateUtility.isSameDay(today, startDate) || startDate.before(today));
        }
    }

    /**
     * The window spans from the start date minus windowInMillis to the end date plus 86,399,999 ms
     * plus windowInMillis, both ends inclusive. With a one-hour window, times from one hour before
     * the start date to one hour past the last millisecond of the end day's 24-hour span qualify.
     */
    public boolean isTimeWithinEventWindow(long timeInMillis, long windowInMillis) {
        boolean timeWithinEventWindow =
                (timeInMillis >= (getStartDate().getTime() - windowInMillis)) &&
                (timeInMillis <= (getEndDate().getTime() + TimeUnit.DAYS.toMillis(1) - 1 + windowInMillis));

        return timeWithinEventWindow;
    }

    /**
     * Builds an optional SQL filter. For example, searchText "gala" with privatesOnly false gives
     * "name LIKE ? AND ( published = '1' )" with argument "%gala%". With privatesOnly true the
     * published filter is simply dropped, so an empty search returns every event row.
     */
    public static List<Event> getEvents(String searchText, boolean privatesOnly) {
        StringBuilder where = new StringBuilder();

        // If there is text entered in the search box, prepend it to the where clause in the form of "name like ?"
        //  - If the published filter is appended too, this part of the where clause will be followed by "AND"
        if (!TextUtils.isEmpty(searchText)) {
            where.append(String.format("%s LIKE ?", "name"));
            // The AND joiner is added only when the published clause will follow, so the clause
            // never ends with a dangling AND.
            if (!privatesOnly) where.append(" AND ");
        }

        // Unless privatesOnly is set, only published events are included
        if (!privatesOnly) where.append(String.format("( %s = '1' )", "published"));

        String whereClause = (where.length() > 0) ? where.toString() : null;
        // The search text is wrapped in % wildcards and bound as an argument, not spliced into the
        // SQL.
        String[] whereArgs = TextUtils.isEmpty(searchText) ? null : new String[]{("%" + searchText + "%")};
        return SyncObject.findByCriteria(Event.class, whereClause, whereArgs);
    }

    public String getPackageEncryptionKey() {
        return getAsString("package_encryption_key");
    }

    public void setPackageEncryptionKey(String key) {
        put("package_encryption_key", key);
    }

    /**
     * @return List<Event> all the events that are downloaded
     */
    @NonNull
    public static List<Event> getDownloadedEvents() {
        // Downloaded events are stored with is_downloaded as 1, so the flag is matched against the
        // string "1".
        String downloadedEventWhere = String.format("%s = ?", "is_downloaded");
        String downloadedEventWhereArgs[] = new String[]{"1"};
        return SyncObject.findByCriteria(Event.class, downloadedEventWhere, downloadedEventWhereArgs);
    }

    /**
     * Gets only the event oid for all of the downloaded events from our database.
     *
     * @return non null List<String>
     */
    @NonNull
    public static List<String> getDownloadedEventOids(@NonNull Context context)
    {
        List<String> oids = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Queries only the oid column through the app content provider, avoiding full event
            // objects.
            cursor = context.getContentResolver().query(
                    AppContentProvider.getEventsUri(),
                    new String[]{"oid"},
                    "is_downloaded = ?",
                    new String[]{"1"},
                    null);

            // moveToFirst returns false for an empty result, so no rows or a null cursor leave the
            // list empty.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("oid");
                do{
                    oids.add(cursor.getString(columnIndex));
                }while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            if (cursor != null) cursor.close();
        }

        return oids;

    }

    /**
     * A null feature returns false. Otherwise it checks whether the feature's wire token, for
     * example "new_attendee_experience", appears in the event's features list.
     */
    public boolean featureEnabled(@Nullable Feature feature) {
        List<String> features = getFeatures();
        return feature != null && features.contains(feature.value());
    }

    /**
     * Feature checks for selected event. If event is null, it will return false
     */
    public static boolean isFeatureEnabled(Feature feature) {
        // Decodes the selected event on every call; returns false when nothing is selected.
        Event currentEvent = Event.getSelectedEvent();
        return currentEvent != null && currentEvent.featureEnabled(feature);
    }

    /**
     * Limited mode applies only when the app-level "limited_content_client_apps" setting is on and
     * content_mode is exactly "limited"; otherwise the event is never lite.
     */
    public boolean isLite() {
        if (!ApplicationSettings.isFeatureEnabled("limited_content_client_apps")) {
            return false;
        }

        String contentMode = this.getContentMode();
        return "limited".equals(contentMode);
    }

    /**
     * A single-track event has no personal schedule even when it is not lite.
     */
    public boolean isMyScheduleEnabled() {
        return !this.isLite() && !this.featureEnabled(Feature.SINGLE_TRACK_EVENT);
    }

    public boolean isMyStuffEnabled() {
        return !this.isLite();
    }

    public static boolean isNAXEventSelected()
    {
        Event event = Event.getSelectedEvent();
        return event != null && event.isNAXEvent();
    }

    public boolean isNAXEvent(){
        return featureEnabled(Feature.NEW_ATTENDEE_EXPERIENCE);
    }

    /**
     * Messaging is on if attendee messaging is enabled, or if group messaging is enabled for the
     * event and the app-level "group_chat" setting is also on.
     */
    public boolean isMessagingEnabled() {
        return featureEnabled(Feature.MESSAGING) ||
                (ApplicationSettings.isFeatureEnabled("group_chat") && featureEnabled(Feature.GROUP_MESSAGING));
    }
}
