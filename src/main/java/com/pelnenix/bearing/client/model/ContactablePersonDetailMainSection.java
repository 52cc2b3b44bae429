/*
 * Holds the values shown in the main section of an attendee's detail page and lets Android save
 * and restore them through a Parcel. Instances are made only by the nested Builder or by CREATOR,
 * and both paths go through the same private constructor. writeToParcel and the Parcel constructor
 * must read and write the same fields in the same order. The callback and the two fill flags are
 * mutable and can change after build. The callback is never parcelled, so a restored section has
 * no callback until one is set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;

/**
 * What the main section of an attendee's detail page shows: name, picture (or initials), job,
 * company, a warning text, and the state of its buttons (note, messaging, meeting, contact).
 * contactButtonState: 0 hidden, 1 request, 2 pending, 3 connected.
 */
public class ContactablePersonDetailMainSection implements Parcelable {

    private final String name;
    private final String initials;
    private final String jobTitle;
    private final String company;
    private final String imageUrl;
    /**
     * Passed through unchanged; this class gives the int no meaning of its own.
     */
    private final int warningTextRes;
    private final boolean visibleOnAttendeeList;
    private final boolean addMessagingIcon;
    private final boolean addMeetingIcon;
    /**
     * The only builder-set value that is not final, because setContactButtonState can change it
     * after build.
     */
    private int contactButtonState;

    /**
     * Copies every builder value. fillMessagingIcon has no builder setter, so it starts false here
     * and only changes through its setter or the Parcel constructor.
     */
    private ContactablePersonDetailMainSection(Builder builder) {
        this.name = builder.name;
        this.initials = builder.initials;
        this.jobTitle = builder.jobTitle;
        this.company = builder.company;
        this.imageUrl = builder.imageUrl;
        this.warningTextRes = builder.warningTextRes;
        this.visibleOnAttendeeList = builder.visibleOnAttendeeList;
        this.addMessagingIcon = builder.addMessagingIcon;
        this.addMeetingIcon = builder.addMeetingIcon;
        this.contactButtonState = builder.contactButtonState;
        // Allowed although the field is declared further down: Java field order does not limit
        // assignment in a constructor, and the field has no initializer that could overwrite the
        // value later.
        this.fillNoteButton = builder.fillNoteButton;
    }

    /** Kept across a screen rotation (the callback is set again by the screen). */
    private ContactablePersonDetailMainSection(Parcel in) {
        // The reads follow writeToParcel's order exactly, one value per read; swapping two reads
        // would shift every later field. Booleans arrive as ints, and only 1 reads as true, so a
        // stored 2 would come back false.
        this(new Builder().name(in.readString()).initials(in.readString()).jobTitle(in.readString())
                .company(in.readString()).imageUrl(in.readString()).warnintTextRes(in.readInt())
                .setVisibleOnAttendeeList(in.readInt() == 1).addMessagingIcon(in.readInt() == 1)
                .addMeetingIcon(in.readInt() == 1).contactButtonState(in.readInt()).fillNoteButton(in.readInt() == 1));
        // Read after the builder-based constructor has run, because fillMessagingIcon was written
        // last and has no builder setter.
        fillMessagingIcon = in.readInt() == 1;
    }

    /**
     * Android looks this field up by name when it unparcels the class, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<ContactablePersonDetailMainSection> CREATOR = new Creator<ContactablePersonDetailMainSection>() {
        @Override
        public ContactablePersonDetailMainSection createFromParcel(Parcel in) {
            return new ContactablePersonDetailMainSection(in);
        }

        @Override
        public ContactablePersonDetailMainSection[] newArray(int size) {
            return new ContactablePersonDetailMainSection[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is a contract with the Parcel constructor: strings first, then
        // the int, then the flags as 1 or 0.
        dest.writeString(name);
        dest.writeString(initials);
        dest.writeString(jobTitle);
        dest.writeString(company);
        dest.writeString(imageUrl);
        dest.writeInt(warningTextRes);
        dest.writeInt(visibleOnAttendeeList ? 1 : 0);
        dest.writeInt(addMessagingIcon ? 1 : 0);
        dest.writeInt(addMeetingIcon ? 1 : 0);
        dest.writeInt(contactButtonState);
        dest.writeInt(fillNoteButton ? 1 : 0);
        // The callback is left out; a reference to a live callback cannot be carried through a
        // Parcel.
        dest.writeInt(fillMessagingIcon ? 1 : 0);
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWarningTextRes() {
        return warningTextRes;
    }

    public boolean isVisibleOnAttendeeList() {
        return visibleOnAttendeeList;
    }

    public boolean shouldAddMessagingIcon() {
        return addMessagingIcon;
    }

    public boolean shouldAddMeetingIcon() {
        return addMeetingIcon;
    }

    public int getContactButtonState() {
        return contactButtonState;
    }

    /**
     * No range check is made, so any int is stored as given.
     */
    public void setContactButtonState(int contactButtonState) {
        this.contactButtonState = contactButtonState;
    }

    private boolean fillNoteButton;
    private boolean fillMessagingIcon;
    /**
     * Not parcelled; after a restore it stays null until setCallback is called.
     */
    @Nullable private ContactablePersonDetailMainCallback callback;

    public boolean shouldFillNoteButton() {
        return fillNoteButton;
    }

    public void setFillNoteButton(boolean fill) {
        this.fillNoteButton = fill;
    }

    public boolean shouldFillMessagingIcon() {
        return fillMessagingIcon;
    }

    public void setFillMessagingIcon(boolean fill) {
        this.fillMessagingIcon = fill;
    }

    @Nullable
    public ContactablePersonDetailMainCallback getCallback() {
        return callback;
    }

    public void setCallback(@Nullable ContactablePersonDetailMainCallback callback) {
        this.callback = callback;
    }

    /**
     * Fields left unset keep Java defaults: null strings, false flags and 0 for ints. A bare new
     * Builder().build() therefore gives contactButtonState 0.
     */
    public static class Builder {
        private String name;
        private String initials;
        private String jobTitle;
        private String company;
        private String imageUrl;
        private int warningTextRes;
        private boolean visibleOnAttendeeList;
        private boolean fillNoteButton;
        private boolean addMessagingIcon;
        private int contactButtonState;
        private boolean addMeetingIcon;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder initials(String initials) {
            this.initials = initials;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder warnintTextRes(int warningTextRes) {
            this.warningTextRes = warningTextRes;
            return this;
        }

        public Builder setVisibleOnAttendeeList(boolean visibleOnAttendeeList) {
            this.visibleOnAttendeeList = visibleOnAttendeeList;
            return this;
        }

        public Builder fillNoteButton(boolean fillNoteButton) {
            this.fillNoteButton = fillNoteButton;
            return this;
        }

        public Builder addMessagingIcon(boolean addMessagingIcon) {
            this.addMessagingIcon = addMessagingIcon;
            return this;
        }

        public Builder contactButtonState(int contactButtonState) {
            this.contactButtonState = contactButtonState;
            return this;
        }

        public Builder addMeetingIcon(boolean addMeetingIcon) {
            this.addMeetingIcon = addMeetingIcon;
            return this;
        }

        /**
         * Each call builds a new section from the builder's current values, so the builder can be
         * changed and reused afterwards.
         */
        public ContactablePersonDetailMainSection build() {
            return new ContactablePersonDetailMainSection(this);
        }
    }
}
