/*
 * Chooses one label per message time by testing cases from newest to oldest and returning at the
 * first match, with every format taken from the device's locale and clock settings through the
 * stored context.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Inbox time stamps: the time for today's messages, "Yesterday", the day and month within this
 * year, the full date before.
 */
public class InboxTimestampFormatter {

    private final Context context;

    public InboxTimestampFormatter(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public String timestampForTime(long timeMillis) {
        Date date = new Date(timeMillis);
        if (DateUtils.isToday(timeMillis)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        // Shifting the time forward one day and testing for today catches yesterday: 23:50
        // yesterday becomes 23:50 today.
        if (DateUtils.isToday(timeMillis + DateUtils.DAY_IN_MILLIS)) {
            return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        // Years are compared in the default time zone, so on 2 January a message from 31 December
        // gets the full date.
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return DateUtils.formatDateTime(context, timeMillis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return DateFormat.getDateFormat(context).format(date);
    }
}
