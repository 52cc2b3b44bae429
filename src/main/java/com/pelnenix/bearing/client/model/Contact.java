/*
 * Models a contact row as a key-value record that reuses every attendee column and adds status and
 * source. fromJSON fills a new instance from hub JSON, keeps only the keys declared in
 * propertyNamesAndTypes and converts each value by its declared type. getStatusEnum maps the
 * status string onto the Status enum. The other getters and setters are thin wrappers over the
 * same keys, and getDisplayName formats the name without a suffix.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A contact of the user (table contacts): the shared details of another attendee (same columns
 * as attendees), with status pending (the user asked), requested (the other asked) or
 * accepted. A contact with source "scan" was scanned from a badge.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject implements Parcelable {

    /**
     * The constant names are lower-case so that they match the stored status strings exactly in
     * getStatusEnum.
     */
    public enum Status {
        accepted,
        pending,
        requested
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from a new Attendee's column map instead of the superclass's. Contacts therefore
        // get the same columns as attendees, including the ones Attendee inherits, and any column
        // added to Attendee appears here too.
        LinkedHashMap<String, Class<?>> map = new Attendee().propertyNamesAndTypes();
        map.put("status", String.class);
        map.put("source", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds the whole column map, including a throwaway Attendee, on every call.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public Contact() {
    }

    /**
     * Reading the Parcel is left to the superclass constructor, which Android reaches through
     * CREATOR below.
     */
    protected Contact(Parcel in) {
        super(in);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * A contact from the hub's JSON: every known column present in the JSON is copied
     * (booleans as booleans, the rest as strings).
     */
    @NonNull
    public static Contact fromJSON(@Nullable JSONObject json) {
        Contact contact = new Contact();
        // A null JSON object gives an empty Contact, not null.
        if (json == null) {
            return contact;
        }
        LinkedHashMap<String, Class<?>> types = contact.propertyNamesAndTypes();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys that are not declared columns are skipped, and so are explicit JSON nulls, so a
            // null in the JSON leaves the column unset instead of storing the string "null".
            if (!types.containsKey(key) || json.isNull(key)) {
                continue;
            }
            // Boolean columns use optBoolean, which also accepts "true"/"false" strings and turns
            // any other value into false. Every other column, numeric JSON values included, is
            // stored in string form. Example: {"first_name":"Ada","is_public":"true","x":1} stores
            // first_name "Ada" and is_public true, and ignores x.
            if (Boolean.class.equals(types.get(key))) {
                contact.put(key, json.optBoolean(key));
            } else {
                contact.put(key, json.optString(key));
            }
        }
        return contact;
    }

    public String getStatus() { return getAsString("status"); }
    /**
     * Stores the raw string; any value that does not match a Status constant reads back as null
     * from getStatusEnum.
     */
    public void setStatus(String status) { put("status", status); }

    @Nullable
    public Status getStatusEnum() {
        String status = getStatus();
        if (TextUtils.isEmpty(status)) {
            return null;
        }
        try {
            // valueOf is case-sensitive, so "Accepted" or any unknown value gives null, the same
            // as an unset status.
            return Status.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isScannedContact() {
        // Exact, case-sensitive comparison; a null or any other source does not count as a scan.
        return "scan".equals(getAsString("source"));
    }

    public String getIdent() { return getAsString("ident"); }
    public String getFirstName() { return getAsString("first_name"); }
    public void setFirstName(String value) { put("first_name", value); }
    public String getLastName() { return getAsString("last_name"); }
    public void setLastName(String value) { put("last_name", value); }
    public String getSuffix() { return getAsString("suffix"); }
    public void setSuffix(String value) { put("suffix", value); }
    public String getJobTitle() { return getAsString("job_title"); }
    public void setJobTitle(String value) { put("job_title", value); }
    public String getOrganizationName() { return getAsString("organization_name"); }
    public void setOrganizationName(String value) { put("organization_name", value); }
    public String getAvatarUrl() { return getAsString("avatar_url"); }
    public void setAvatarUrl(String value) { put("avatar_url", value); }
    public String getBio() { return getAsString("bio"); }
    public void setBio(String value) { put("bio", value); }
    public String getAddress() { return getAsString("address"); }
    public void setAddress(String value) { put("address", value); }
    public String getAddress2() { return getAsString("address_2"); }
    public void setAddress2(String value) { put("address_2", value); }
    public String getCity() { return getAsString("city"); }
    public void setCity(String value) { put("city", value); }
    public String getCountry() { return getAsString("country"); }
    public void setCountry(String value) { put("country", value); }
    public String getZipcode() { return getAsString("zipcode"); }
    public void setZipcode(String value) { put("zipcode", value); }
    public String getPhoneMobile() { return getAsString("phone_mobile"); }
    public void setPhoneMobile(String value) { put("phone_mobile", value); }
    public String getPhoneWork() { return getAsString("phone_work"); }
    public void setPhoneWork(String value) { put("phone_work", value); }
    public String getPhoneOther() { return getAsString("phone_other"); }
    public void setPhoneOther(String value) { put("phone_other", value); }
    public String getPhoneOtherType() { return getAsString("phone_other_type"); }
    public void setPhoneOtherType(String value) { put("phone_other_type", value); }
    public String getWebsite() { return getAsString("website"); }
    public void setWebsite(String value) { put("website", value); }
    public String getWebsite2() { return getAsString("website_2"); }
    public void setWebsite2(String value) { put("website_2", value); }
    public String getDisplayEmail() { return getAsString("display_email"); }
    public void setDisplayEmail(String value) { put("display_email", value); }
    public String getCompassUrl() { return getAsString("compass_url"); }
    public void setCompassUrl(String value) { put("compass_url", value); }
    /**
     * An unset is_public reads as false.
     */
    public Boolean getIsPublic() { return getAsBoolean("is_public", false); }
    public void setIsPublic(Boolean value) { put("is_public", value); }
    public String getFacebookUrl() { return getAsString("facebook_url"); }
    public void setFacebookUrl(String value) { put("facebook_url", value); }
    public String getTwitterUrl() { return getAsString("twitter_url"); }
    public void setTwitterUrl(String value) { put("twitter_url", value); }
    public String getLinkedinUrl() { return getAsString("linkedin_url"); }
    public void setLinkedinUrl(String value) { put("linkedin_url", value); }

    /** "First Last" (the parts that are set). */
    @NonNull
    public String getDisplayName() {
        // Trimming the joined string handles a missing part: a first name "Ada" alone gives "Ada",
        // and no names give "". No suffix is added, unlike in Attendee's display names.
        String first = TextUtils.isEmpty(getFirstName()) ? "" : getFirstName().trim();
        String last = TextUtils.isEmpty(getLastName()) ? "" : getLastName().trim();
        return (first + " " + last).trim();
    }
}
