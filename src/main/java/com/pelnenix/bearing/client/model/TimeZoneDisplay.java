/*
 * Decides which time zone an event's times are shown in and converts instants into that zone. The
 * per-event choice is stored as an app setting under a prefixed key that holds the enum name.
 * setTimeZoneDisplayType writes it, and getTimeZoneDisplayType reads it back, defaulting to EVENT.
 * getPreferredTimeZone combines that choice with the event's feature flag, and applyTimeZoneOffset
 * and getTimeZoneStrategy build on its result.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Which time zone schedule times are shown in: the event's (default) or the device's. The choice
 * is made per event (kept in the app settings) and only offered for events with the
 * attendee_adjustable_timezone feature.
 */
public final class TimeZoneDisplay {

    public enum DisplayType {
        EVENT,
        DEVICE
    }

    /**
     * The event oid is appended to this prefix, forming one setting key per event.
     */
    private static final String SETTING_PREFIX = "time_zone_display_type_";

    private TimeZoneDisplay() {
    }

    public static boolean isTimeZoneDisplayEnabled(@Nullable Event event) {
        return event != null && event.featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE);
    }

    public static void setTimeZoneDisplayType(@Nullable String eventOid, @Nullable DisplayType type) {
        // Empty oids and null types are ignored, so a bare prefix key with no oid is never
        // written.
        if (TextUtils.isEmpty(eventOid) || type == null) {
            return;
        }
        AppSetting.saveSettingValueForName(type.name(), SETTING_PREFIX + eventOid);
    }

    public static boolean hasTimeZoneDisplayTypeBeenSet(@Nullable String eventOid) {
        return !TextUtils.isEmpty(eventOid) && AppSetting.settingValueForName(SETTING_PREFIX + eventOid) != null;
    }

    @NonNull
    public static DisplayType getTimeZoneDisplayType(@Nullable String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return DisplayType.EVENT;
        }
        String value = AppSetting.settingValueForName(SETTING_PREFIX + eventOid);
        if (value != null) {
            try {
                // An unrecognised stored string falls back to EVENT instead of throwing.
                return DisplayType.valueOf(value);
            } catch (IllegalArgumentException e) {
                return DisplayType.EVENT;
            }
        }
        return DisplayType.EVENT;
    }

    /** The event's zone (device zone when the event has none). */
    @NonNull
    static TimeZone eventTimeZone(@Nullable Event event) {
        TimeZone zone = (event != null) ? event.timeZone() : null;
        return (zone != null) ? zone : TimeZone.getDefault();
    }

    /**
     * The zone to show the event's times in: the device's when the user chose it (and the event
     * allows it), else the event's.
     */
    @NonNull
    public static TimeZone getPreferredTimeZone(@Nullable Event event) {
        // A stored DEVICE choice is ignored when the event lacks the feature, so turning the
        // feature off puts display back in the event zone.
        if (event != null && isTimeZoneDisplayEnabled(event)
                && getTimeZoneDisplayType(event.getOid()) == DisplayType.DEVICE) {
            return TimeZone.getDefault();
        }
        return eventTimeZone(event);
    }

    /**
     * The same instant as a calendar of the preferred zone (so its fields give the displayed
     * day and time).
     */
    @Nullable
    public static Calendar applyTimeZoneOffset(@Nullable Calendar calendar, @Nullable Event event) {
        if (calendar == null) {
            return null;
        }
        // Only the zone changes, and copying the millis keeps the same instant: 15:00 UTC read in
        // a UTC+2 zone gives HOUR_OF_DAY 17.
        Calendar result = Calendar.getInstance(getPreferredTimeZone(event));
        result.setTimeInMillis(calendar.getTimeInMillis());
        return result;
    }

    @NonNull
    public static TimeZoneQueryStrategy getTimeZoneStrategy(@NonNull Event event) {
        return new TimeZoneQueryStrategy(event, getPreferredTimeZone(event));
    }
}
