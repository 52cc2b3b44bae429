/*
 * Builds the contact information rows shown for an attendee; each row is an immutable title,
 * detail and type triple that can be parcelled. buildContactInfoData reads the attendee's address,
 * e-mail, phone and website columns in a fixed order and leaves out anything empty. Labels come
 * from localized strings, with English fallbacks. Section headers are separate rows that have a
 * title and no detail, and detail-only rows follow them.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the contact information section of a person's detail page. Types: 0 header,
 * 1 address, 2 e-mail, 3 phone, 4 link, 5 custom field.
 */
public class ContactInfoRow implements Parcelable {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ADDRESS = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_LINK = 4;
    public static final int TYPE_CUSTOM_FIELD = 5;

    /**
     * Either part may be null: header rows carry only a title, and e-mail and link rows carry only
     * a detail.
     */
    private final String title;
    private final String detail;
    private final int type;

    public ContactInfoRow(String title, String detail, int type) {
        this.title = title;
        this.detail = detail;
        this.type = type;
    }

    protected ContactInfoRow(Parcel in) {
        // Fields are read in the order writeToParcel writes them (title, detail, type); a change
        // to one side must be matched on the other.
        title = in.readString();
        detail = in.readString();
        type = in.readInt();
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getType() {
        return type;
    }

    /**
     * Label for the key: the localized string "key[_context]" if the app has one, else the fallback.
     */
    private static String label(Resources resources, LocalizationResIdHelper helper, String key, String fallback) {
        // A zero resource id, or a missing helper or Resources, selects the fallback, so labels
        // still appear when no application context is available.
        int resId = (helper != null && resources != null) ? helper.getStringResId(resources, key) : 0;
        return (resId != 0) ? resources.getString(resId) : fallback;
    }

    /**
     * The rows for the attendee's address, e-mail, phones and web sites (empty values are left out).
     */
    @NonNull
    public static List<ContactInfoRow> buildContactInfoData(Attendee attendee, LocalizationResIdHelper helper) {
        List<ContactInfoRow> rows = new ArrayList<>();
        if (attendee == null) {
            return rows;
        }
        // Resources stay null when no application context is set, and label then returns the
        // English fallbacks.
        Resources resources = ApplicationDelegate.getContext() != null ? ApplicationDelegate.getContext().getResources() : null;

        // address: street lines, then "city, zipcode", then country
        List<String> lines = new ArrayList<>();
        addIfPresent(lines, attendee.getAddress());
        addIfPresent(lines, attendee.getAddress2());
        // City, state and zip share one line: "Springfield", "IL" and "62701" give "Springfield,
        // IL 62701", and a zip alone gives "62701". addIfPresent drops the line when it is empty.
        StringBuilder cityLine = new StringBuilder();
        if (!TextUtils.isEmpty(attendee.getCity())) {
            cityLine.append(attendee.getCity().trim());
        }
        if (!TextUtils.isEmpty(attendee.getState())) {
            cityLine.append(cityLine.length() > 0 ? ", " : "").append(attendee.getState().trim());
        }
        if (!TextUtils.isEmpty(attendee.getZipcode())) {
            cityLine.append(cityLine.length() > 0 ? " " : "").append(attendee.getZipcode().trim());
        }
        addIfPresent(lines, cityLine.toString());
        addIfPresent(lines, attendee.getCountry());
        // All address parts go into one row joined by newlines, for example "1 Main
        // St\nSpringfield, IL 62701\nUSA"; no row is added when every part is empty.
        if (!lines.isEmpty()) {
            rows.add(new ContactInfoRow(label(resources, helper, "contact_info_address", "Address"),
                    TextUtils.join("\n", lines), TYPE_ADDRESS));
        }

        if (!TextUtils.isEmpty(attendee.getDisplayEmail())) {
            // E-mail gets a header row plus a detail row, whereas each phone below is a single row
            // that carries its own label.
            rows.add(new ContactInfoRow(label(resources, helper, "contact_info_email", "Email"), null, TYPE_HEADER));
            rows.add(new ContactInfoRow(null, attendee.getDisplayEmail().trim(), TYPE_EMAIL));
        }

        if (!TextUtils.isEmpty(attendee.getPhoneMobile())) {
            rows.add(new ContactInfoRow(label(resources, helper, "contact_info_phone_mobile", "Mobile"), attendee.getPhoneMobile().trim(), TYPE_PHONE));
        }
        if (!TextUtils.isEmpty(attendee.getPhoneWork())) {
            rows.add(new ContactInfoRow(label(resources, helper, "contact_info_phone_work", "Work"), attendee.getPhoneWork().trim(), TYPE_PHONE));
        }
        if (!TextUtils.isEmpty(attendee.getPhoneOther())) {
            // When phone_other_type is set, it is used as the label just as stored, in place of
            // the localized "Other".
            String otherLabel = !TextUtils.isEmpty(attendee.getPhoneOtherType()) ? attendee.getPhoneOtherType()
                    : label(resources, helper, "contact_info_phone_other", "Other");
            rows.add(new ContactInfoRow(otherLabel, attendee.getPhoneOther().trim(), TYPE_PHONE));
        }

        // A single Website header covers both website columns, and it is added only when at least
        // one of them is set.
        boolean hasWebsite = !TextUtils.isEmpty(attendee.getWebsite()) || !TextUtils.isEmpty(attendee.getWebsite2());
        if (hasWebsite) {
            rows.add(new ContactInfoRow(label(resources, helper, "contact_info_website", "Website"), null, TYPE_HEADER));
            if (!TextUtils.isEmpty(attendee.getWebsite())) {
                rows.add(new ContactInfoRow(null, attendee.getWebsite().trim(), TYPE_LINK));
            }
            if (!TextUtils.isEmpty(attendee.getWebsite2())) {
                rows.add(new ContactInfoRow(null, attendee.getWebsite2().trim(), TYPE_LINK));
            }
        }
        return rows;
    }

    private static void addIfPresent(List<String> lines, String value) {
        // Whitespace-only values are skipped, and the values that are kept are trimmed.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
            lines.add(value.trim());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<ContactInfoRow> CREATOR = new Creator<ContactInfoRow>() {
        @Override
        public ContactInfoRow createFromParcel(Parcel in) {
            return new ContactInfoRow(in);
        }

        @Override
        public ContactInfoRow[] newArray(int size) {
            return new ContactInfoRow[size];
        }
    };
}
