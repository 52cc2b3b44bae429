/*
 * Decides when a session's poll or survey banner may appear and records dismissals in private
 * SharedPreferences. A Builder collects the event and session oids, the session window and the
 * type. shouldDisplay first looks for a stored dismissal under a key built from event, session and
 * type. It then compares the time that GuideHelper.getToday gives for the event's zone with the
 * window. dismiss writes that key, so the banner never returns for that combination.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.model.Event;

import java.util.Date;
import java.util.TimeZone;

/**
 * The "polls are open" / "take the survey" banner of a session. A poll banner (type
 * {@link #TYPE_POLL}) shows while the session runs; a survey banner (type {@link #TYPE_SURVEY})
 * once the session has ended. A dismissed banner stays away for that session (kept per event).
 */
public class SurveyPollAlertBanner implements AlertBannerActions {

    public static final int TYPE_POLL = 0;
    public static final int TYPE_SURVEY = 1;

    private static final String PREFERENCES_NAME = "survey_poll_alert_banners";

    private final String eventOid;
    private final String sessionOid;
    @Nullable
    private final Date startDateTime;
    @Nullable
    private final Date endDateTime;
    private final int type;

    private SurveyPollAlertBanner(Builder builder) {
        this.eventOid = builder.eventOid != null ? builder.eventOid : "";
        this.sessionOid = builder.sessionOid != null ? builder.sessionOid : "";
        this.startDateTime = builder.startDateTime;
        this.endDateTime = builder.endDateTime;
        this.type = builder.type;
    }

    private String dismissKey() {
        // e.g. event E1, session S7 and the survey type give "E1_S7_1"; the poll and survey
        // banners of one session use separate keys, so dismissing one leaves the other.
        return eventOid + "_" + sessionOid + "_" + type;
    }

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean shouldDisplay() {
        if (preferences().getBoolean(dismissKey(), false)) {
            return false;
        }
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        // Falls back to the device time zone when no event time zone is set.
        Date now = GuideHelper.getToday(timeZone != null ? timeZone : TimeZone.getDefault()).getTime();
        // The poll window is half-open, with start included and end excluded: for a 10:00 to 11:00
        // session it shows at 10:00 and 10:59 but not at 11:00, and it never shows if start or end
        // is missing.
        if (type == TYPE_POLL) {
            return startDateTime != null && endDateTime != null
                    && !now.before(startDateTime) && now.before(endDateTime);
        }
        // Any type other than TYPE_POLL is treated as a survey: it shows from the end time onward,
        // e.g. at 11:00 or later for an 11:00 end, and never without an end.
        return endDateTime != null && !now.before(endDateTime);
    }

    @Override
    public void dismiss() {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate shouldDisplay already returns false.
        preferences().edit().putBoolean(dismissKey(), true).apply();
    }

    public static class Builder {
        private String eventOid;
        private String sessionOid;
        private Date startDateTime;
        private Date endDateTime;
        /**
         * Defaults to a poll when type is never called.
         */
        private int type = TYPE_POLL;

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder sessionOid(String sessionOid) {
            this.sessionOid = sessionOid;
            return this;
        }

        public Builder startDateTime(Date startDateTime) {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder endDateTime(Date endDateTime) {
            this.endDateTime = endDateTime;
            return this;
        }

        /**
         * @param type {@link #TYPE_POLL} (0) or {@link #TYPE_SURVEY} (1)
         */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public AlertBannerActions build() {
            return new SurveyPollAlertBanner(this);
        }
    }
}
