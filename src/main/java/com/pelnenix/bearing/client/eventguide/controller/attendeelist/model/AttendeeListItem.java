/*
 * Holds one attendee row for the paged list and formats its name. The Builder collects nullable
 * fields and a display order, and build() hands itself to the private constructor. The constructor
 * copies every field and computes the ordered display name once, so a built item never changes
 * even if the builder is reused afterwards. getInitials reads the stored first and last names each
 * time it is called.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Attendee;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row of the attendee list. A row built without an oid stands for the hidden attendees entry.
 */
public class AttendeeListItem {

    private final String oid;
    private final String ident;
    private final String firstName;
    private final String lastName;
    private final String suffix;
    private final String jobTitle;
    private final String organization;
    private final String avatarUrl;
    private final String sectionHeader;
    /**
     * Computed at build time from the builder's display order; the item itself keeps no display
     * order.
     */
    private final String orderedDisplayName;

    private AttendeeListItem(Builder builder) {
        oid = builder.oid;
        ident = builder.ident;
        firstName = builder.firstName;
        lastName = builder.lastName;
        suffix = builder.suffix;
        jobTitle = builder.jobTitle;
        organization = builder.organization;
        avatarUrl = builder.avatarUrl;
        sectionHeader = builder.sectionHeader;
        orderedDisplayName = builder.getOrderedDisplayName();
    }

    public String getOid() {
        return oid;
    }

    public String getIdent() {
        return ident;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public String getOrderedDisplayName() {
        return orderedDisplayName;
    }

    /**
     * @return up to two upper-case initials, first name first
     */
    @NonNull
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // The trim check skips blank names, so " " adds no initial, while a name of "  ann" gives
        // 'a'.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(firstName.trim())) {
            initials.append(firstName.trim().charAt(0));
        }
        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(lastName.trim())) {
            initials.append(lastName.trim().charAt(0));
        }
        // Upper-cased in the device locale, so first name "ann" and last name "lee" give "AL";
        // when both are blank the result is empty.
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    public static class Builder {
        private String oid;
        private String ident;
        private String firstName;
        private String lastName;
        private String suffix;
        private String jobTitle;
        private String organization;
        private String avatarUrl;
        private String sectionHeader;
        /**
         * A null value is treated the same as fnln by getOrderedDisplayName.
         */
        private Attendee.AttendeeDisplayOrder nameDisplayOrder;

        public Builder oid(@Nullable String oid) {
            this.oid = oid;
            return this;
        }

        public Builder ident(@Nullable String ident) {
            this.ident = ident;
            return this;
        }

        public Builder firstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder suffix(@Nullable String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder jobTitle(@Nullable String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(@Nullable String organization) {
            this.organization = organization;
            return this;
        }

        public Builder avatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder sectionHeader(@Nullable String sectionHeader) {
            this.sectionHeader = sectionHeader;
            return this;
        }

        public Builder nameDisplayOrder(@Nullable Attendee.AttendeeDisplayOrder order) {
            this.nameDisplayOrder = order;
            return this;
        }

        /**
         * "First Last Suffix" for the first-name-first order (and when no order is set), otherwise
         * "Last Suffix, First".
         */
        @NonNull
        public String getOrderedDisplayName() {
            // Compares the enum constant's name with "fnln", so only that constant selects the
            // first-name-first layout.
            boolean firstNameFirst = nameDisplayOrder == null || "fnln".equals(nameDisplayOrder.name());
            List<String> parts = new ArrayList<>();
            if (firstNameFirst) {
                addIfPresent(parts, firstName);
                addIfPresent(parts, lastName);
                addIfPresent(parts, suffix);
                // Blank parts are dropped, so first "Ann", no last name and suffix "Jr." give "Ann
                // Jr." without a double space; when all parts are blank the result is "".
                return TextUtils.join(" ", parts);
            }
            addIfPresent(parts, lastName);
            addIfPresent(parts, suffix);
            // Example: last name "Lee", suffix "Jr." and first name "Ann" give "Lee Jr., Ann".
            String last = TextUtils.join(" ", parts);
            if (TextUtils.isEmpty(firstName)) {
                return last;
            }
            // With no last name or suffix the trimmed first name stands alone, so no leading ", "
            // appears.
            return TextUtils.isEmpty(last) ? firstName.trim() : last + ", " + firstName.trim();
        }

        private static void addIfPresent(List<String> parts, String value) {
            // A value counts only if it has a non-blank character, and the trimmed value is what
            // gets joined.
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                parts.add(value.trim());
            }
        }

        public AttendeeListItem build() {
            // The builder itself is passed so the constructor can read its fields and its
            // display-name logic.
            return new AttendeeListItem(this);
        }
    }
}
