/*
 * Reads a reservation's status_data into a status URL and a list of poll delays. Each delay is
 * looked up by the number of polls already made.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "status_data" of a reservation still being processed: where to ask for its status
 * ("status_url", the request URL when absent) and after how many milliseconds
 * ("status_poll_schedule").
 */
public class ReservationStatusPollingInfo {

    private final String statusUrl;
    private final long[] pollSchedule;

    public ReservationStatusPollingInfo(@NonNull JSONObject statusData) {
        // A missing or JSON-null status_url becomes null, so callers can fall back to the request
        // URL.
        statusUrl = statusData.isNull("status_url") ? null : statusData.optString("status_url");
        JSONArray schedule = statusData.optJSONArray("status_poll_schedule");
        if (schedule == null) {
            pollSchedule = new long[0];
        } else {
            pollSchedule = new long[schedule.length()];
            for (int i = 0; i < pollSchedule.length; i++) {
                // An entry that is not a number becomes 0, meaning a poll with no wait.
                pollSchedule[i] = schedule.optLong(i, 0);
            }
        }
    }

    @Nullable
    public String getStatusUrl() {
        return statusUrl;
    }

    @NonNull
    public long[] getPollSchedule() {
        // The internal array itself is returned, so changing it changes later getDelayForPoll
        // results.
        return pollSchedule;
    }

    /**
     * @return the delay before poll number n (0-based), or -1 when the schedule is used up
     */
    public long getDelayForPoll(int n) {
        // With [500, 2000], polls 0 and 1 wait 500 and 2000 ms, and poll 2 or a negative n gets
        // -1.
        return n >= 0 && n < pollSchedule.length ? pollSchedule[n] : -1;
    }
}
