/*
 * Represents one attendee row as a key-value record whose columns are declared in
 * propertyNamesAndTypes, and exposes them through thin getters and a few formatting helpers. Two
 * nested enums read event settings. AttendeeSortOrder turns the attendeeOrder setting into up to
 * three sort columns and reports whether it differs from the method last used to build sort_index.
 * AttendeeDisplayOrder picks the name order that getOrderedDisplayName applies. The custom_fields
 * column is parsed on demand into DetailCustomFieldModel entries, which
 * getCustomFieldsModelListByType then filters by type.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attendee of the event (table attendees). ident is the hub user id, messaging_id the id used
 * by messaging, contact_id the id used by contact sharing. custom_fields holds a JSON array of
 * {"title", "text"/"value", "type"} with type introductory, bio, additional, web, contact or
 * address.
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject implements Parcelable, IContact {
    /**
     * Log tag used when custom_fields cannot be parsed.
     */
    private static final String TAG = Attendee.class.getSimpleName();

    /** The columns the attendee lists read. */
    public static final String[] COLUMNS = {
            "oid", "ident", "first_name", "last_name", "suffix", "job_title", "organization_name",
            "avatar_url", "messaging_id", "contact_id", "is_public", "visible_on_attendee_list", "sort_index"
    };

    /**
     * How the attendee list is sorted (event setting attendeeOrder: lname, fname, state, company
     * or custom). CUSTOM uses the server-built sort_index.
     */
    public enum AttendeeSortOrder {
        /**
         * Each constant lists up to three column names in order of precedence; for example, STATE
         * sorts by state, then last name, then first name.
         */
        LNAME("last_name", "first_name", "suffix"),
        FNAME("first_name", "last_name", "suffix"),
        STATE("state", "last_name", "first_name"),
        COMPANY("organization_name", "last_name", "first_name"),
        /**
         * All three getters return null for CUSTOM, because its ordering comes from sort_index.
         */
        CUSTOM(null, null, null);

        private final String primarySort;
        private final String secondarySort;
        private final String tertiarySort;

        AttendeeSortOrder(String primarySort, String secondarySort, String tertiarySort) {
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
            this.tertiarySort = tertiarySort;
        }

        public String getPrimarySort() {
            return primarySort;
        }

        public String getSecondarySort() {
            return secondarySort;
        }

        public String getTertiarySort() {
            return tertiarySort;
        }

        @NonNull
        static AttendeeSortOrder fromString(@Nullable String value) {
            // The constant name is matched ignoring case, so "company" and "Company" both give
            // COMPANY; a null, empty or unknown value gives LNAME.
            if (!TextUtils.isEmpty(value)) {
                for (AttendeeSortOrder order : values()) {
                    if (order.name().equalsIgnoreCase(value)) {
                        return order;
                    }
                }
            }
            return LNAME;
        }

        /** The event's sort order (default last name, first name). */
        @NonNull
        public static AttendeeSortOrder get() {
            return fromString(EventSetting.settingValueForName("attendeeOrder"));
        }

        /** True when the sort order changed since the sort index was last built. */
        public static boolean hasChanged() {
            String current = EventSetting.settingValueForName("attendeeOrder");
            // Compared with TextUtils.equals, so two unset settings count as unchanged, while a
            // set order against an unset last method counts as changed.
            String last = EventSetting.settingValueForName("last_attendee_sort_method");
            return !TextUtils.equals(current, last);
        }
    }

    /** How names are shown (event setting attendeeDisplayOrder). */
    public enum AttendeeDisplayOrder {
        fnln,
        lnfn;

        @NonNull
        public static AttendeeDisplayOrder get() {
            String value = EventSetting.settingValueForName("attendeeDisplayOrder");
            // Only a value equal to "lnfn", ignoring case, selects last name first; null, empty or
            // any other value gives fnln.
            return "lnfn".equalsIgnoreCase(value) ? lnfn : fnln;
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass columns come first. is_public, is_confirmed and visible_on_attendee_list
        // are the only boolean columns, and sort_index is stored as a string.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("ident", String.class);
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("suffix", String.class);
        map.put("job_title", String.class);
        map.put("organization_name", String.class);
        map.put("avatar_url", String.class);
        map.put("bio", String.class);
        map.put("address", String.class);
        map.put("address_2", String.class);
        map.put("city", String.class);
        map.put("state", String.class);
        map.put("country", String.class);
        map.put("zipcode", String.class);
        map.put("phone_mobile", String.class);
        map.put("phone_work", String.class);
        map.put("phone_other", String.class);
        map.put("phone_other_type", String.class);
        map.put("website", String.class);
        map.put("website_2", String.class);
        map.put("display_email", String.class);
        map.put("compass_url", String.class);
        map.put("facebook_url", String.class);
        map.put("twitter_url", String.class);
        map.put("linkedin_url", String.class);
        map.put("contact_id", String.class);
        map.put("messaging_id", String.class);
        map.put("is_public", Boolean.class);
        map.put("is_confirmed", Boolean.class);
        map.put("visible_on_attendee_list", Boolean.class);
        map.put("sort_index", String.class);
        map.put("custom_fields", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public Attendee() {
    }

    public Attendee(ContentValues values) {
        super(values);
    }

    protected Attendee(Parcel in) {
        super(in);
    }

    public static final Creator<Attendee> CREATOR = new Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel source) {
            return new Attendee(source);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    @Nullable
    public static Attendee findByIdent(@Nullable String ident) {
        // A null ident returns null without running a query.
        return (ident == null) ? null : SyncObject.findFirstByField(Attendee.class, "ident", ident);
    }

    public String getIdent() { return getAsString("ident"); }
    public String getFirstName() { return getAsString("first_name"); }
    public String getLastName() { return getAsString("last_name"); }
    public String getSuffix() { return getAsString("suffix"); }
    public String getJobTitle() { return getAsString("job_title"); }
    public String getOrganizationName() { return getAsString("organization_name"); }
    public String getAvatarUrl() { return getAsString("avatar_url"); }
    public String getBio() { return getAsString("bio"); }
    public String getAddress() { return getAsString("address"); }
    public String getAddress2() { return getAsString("address_2"); }
    public String getCity() { return getAsString("city"); }
    public String getState() { return getAsString("state"); }
    public String getCountry() { return getAsString("country"); }
    public String getZipcode() { return getAsString("zipcode"); }
    public String getPhoneMobile() { return getAsString("phone_mobile"); }
    public String getPhoneWork() { return getAsString("phone_work"); }
    public String getPhoneOther() { return getAsString("phone_other"); }
    public String getPhoneOtherType() { return getAsString("phone_other_type"); }
    public String getWebsite() { return getAsString("website"); }
    public String getWebsite2() { return getAsString("website_2"); }
    public String getDisplayEmail() { return getAsString("display_email"); }
    public String getCompassUrl() { return getAsString("compass_url"); }
    public String getFacebookUrl() { return getAsString("facebook_url"); }
    public String getTwitterUrl() { return getAsString("twitter_url"); }
    public String getLinkedinUrl() { return getAsString("linkedin_url"); }
    public String getContactId() { return getAsString("contact_id"); }
    public String getMessagingId() { return getAsString("messaging_id"); }

    public Boolean getIsPublic() {
        // An unset is_public reads as false here, while isPublic reads the same column through the
        // primitive accessor.
        return getAsBoolean("is_public", false);
    }

    public boolean isPublic() {
        return getAsBooleanPrimitive("is_public");
    }

    public boolean isConfirmed() {
        // Unlike is_public, an unset is_confirmed defaults to true.
        return getAsBoolean("is_confirmed", true);
    }

    /** Shown on the attendee list unless the attendee hid the profile (default visible). */
    public boolean isVisibleOnAttendeeList() {
        return getAsBoolean("visible_on_attendee_list", true);
    }

    /** Same as {@link #isVisibleOnAttendeeList()} (property form). */
    public boolean getVisibleOnAttendeeList() {
        return isVisibleOnAttendeeList();
    }

    public void setVisibleOnAttendeeList(boolean visible) {
        // Stored as a Boolean in the record, which matches the declared column type.
        put("visible_on_attendee_list", visible);
    }

    /** Two letters: the first letters of first and last name. */
    @NonNull
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // Whitespace-only names are skipped, and the first character after trimming is used.
        // Example: first name " ada" and last name "Lovelace" give "AL"; a last name alone gives
        // one letter, and no names give an empty string.
        if (!TextUtils.isEmpty(getFirstName()) && !getFirstName().trim().isEmpty()) {
            initials.append(getFirstName().trim().charAt(0));
        }
        if (!TextUtils.isEmpty(getLastName()) && !getLastName().trim().isEmpty()) {
            initials.append(getLastName().trim().charAt(0));
        }
        // Upper-cased with the device's default locale, so some letters can come out differently
        // from one locale to another.
        return initials.toString().toUpperCase(java.util.Locale.getDefault());
    }

    /** "First Last, Suffix" (parts that are empty are left out). */
    @NonNull
    public String fullNameWithSuffix() {
        // Always uses first name first, whatever the event's attendeeDisplayOrder setting is.
        return getOrderedDisplayName(AttendeeDisplayOrder.fnln);
    }

    /**
     * The name in the given order: "First Last, Suffix" or "Last, First Suffix".
     */
    @NonNull
    public String getOrderedDisplayName(@Nullable AttendeeDisplayOrder order) {
        // Each part is trimmed and a null part becomes empty, so the separators below depend only
        // on which parts are non-empty.
        String first = TextUtils.isEmpty(getFirstName()) ? "" : getFirstName().trim();
        String last = TextUtils.isEmpty(getLastName()) ? "" : getLastName().trim();
        String suffix = TextUtils.isEmpty(getSuffix()) ? "" : getSuffix().trim();
        StringBuilder name = new StringBuilder();
        // Example with Ada, Lovelace and Jr.: lnfn gives "Lovelace, Ada Jr." and fnln gives "Ada
        // Lovelace, Jr.". With only a first name and a suffix, lnfn gives "Ada Jr.", because each
        // separator is added only when text comes before it.
        if (order == AttendeeDisplayOrder.lnfn) {
            name.append(last);
            if (!first.isEmpty()) {
                name.append(name.length() > 0 ? ", " : "").append(first);
            }
            if (!suffix.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(suffix);
            }
        } else {
            name.append(first);
            if (!last.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(last);
            }
            if (!suffix.isEmpty()) {
                name.append(name.length() > 0 ? ", " : "").append(suffix);
            }
        }
        return name.toString();
    }

    /**
     * The custom fields of the attendee, in their stored order.
     */
    @NonNull
    public List<DetailCustomFieldModel> buildCustomFieldsModelList() {
        List<DetailCustomFieldModel> list = new ArrayList<>();
        String json = getAsString("custom_fields");
        // A null or empty custom_fields gives an empty, modifiable list.
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            String trimmed = json.trim();
            // Two stored shapes are read: a JSON array of field objects, or, for any text that
            // does not start with "[", a flat object whose keys become the titles.
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    // Array entries that are not objects are skipped instead of failing the whole
                    // list.
                    JSONObject field = array.optJSONObject(i);
                    if (field != null) {
                        // When a "text" key exists, its value is used even if it is empty, and the
                        // entry is then dropped without reading "value"; a missing type defaults
                        // to additional.
                        String text = field.has("text") ? field.optString("text") : field.optString("value");
                        if (!TextUtils.isEmpty(text)) {
                            list.add(new DetailCustomFieldModel(field.optString("title"), text, field.optString("type", "additional")));
                        }
                    }
                }
            } else {
                JSONObject object = new JSONObject(trimmed);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String text = object.optString(key);
                    if (!TextUtils.isEmpty(text)) {
                        // Every entry of the flat object form is typed additional.
                        list.add(new DetailCustomFieldModel(key, text, "additional"));
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON fails in the JSONArray or JSONObject constructor before any entry is
            // added, so the error is logged and an empty list is returned.
            CCLogger.error(TAG, "buildCustomFieldsModelList", "Invalid custom fields of " + getOid(), e);
        }
        return list;
    }

    /**
     * The fields of the list with the given type (introductory, bio, additional, ...).
     */
    @NonNull
    public List<DetailCustomFieldModel> getCustomFieldsModelListByType(@Nullable List<DetailCustomFieldModel> data, String type) {
        // Reads only the given list and none of this attendee's fields; a null list gives an empty
        // result.
        List<DetailCustomFieldModel> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        for (DetailCustomFieldModel field : data) {
            // With TextUtils.equals, a null type matches only fields whose type is also null; the
            // input order is kept.
            if (TextUtils.equals(type, field.getStringType())) {
                result.add(field);
            }
        }
        return result;
    }
}
