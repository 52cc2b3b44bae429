package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.util.CCLogger;

import java.util.Calendar;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Base for travel entries backed by one JSON object; every getter returns null until content is
 * set.
 */
public abstract class TravelData implements ITravelData
{
    private JSONObject content;

    /**
     * Sets the content member object to content.
     *
     * @param content the object to set the content member object to
     */
    public void setContent(JSONObject content)
    {
        this.content = content;
    }

    public String getStringFromKey(String key)
    {
        // A JSON null and an absent key both give null, so optString never turns null into text.
        if (content == null || content.isNull(key))
        {
            return null;
        }
        return content.optString(key);
    }

    /**
     * Parses an ISO-style timestamp with a colon offset, for example "2020-03-05T14:30:00-05:00".
     * The offset from the string is kept rather than converted to the default zone. Returns null
     * for absent, null or malformed values, and logs the failure.
     */
    public Calendar getCalendarFromKey(String key)
    {
        if (content == null || content.isNull(key))
        {
            return null;
        }

        DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
        try
        {
            return dateTimeFormat.withOffsetParsed().parseDateTime(content.optString(key)).toCalendar(null);
        }
        catch (IllegalArgumentException ex)
        {
            final String dateString = content.optString(key);
            final String errorMessage = ex.getMessage();

            CCLogger.error(TravelData.class, "getCalendarFromKey",
                    "Error parsing date: " + dateString + "\n Error: " + errorMessage);
            return null;
        }
    }

    /**
     * Adds a key/value pair that is meant to be displayed to the user on the detail activity as an info line.
     * The content is a string.
     *
     * @param list the list to add the TravelDataViewItem to
     * @param key the key to use in the creation of the TravelDataViewItem, which supplies the content
     * @param titleRes the resID of the display string to use as the title for the content
     */
    protected void addTravelDataViewItemTypeString(@NonNull List list, String key, @StringRes int titleRes)
    {
        // Empty strings are treated like missing ones, so no blank info line is shown.
        String content = getStringFromKey(key);
        if (TextUtils.isEmpty(content))
        {
            return;
        }

        TravelDataViewItem.Builder builder = new TravelDataViewItem.Builder();
        // Type 2 marks a plain text line; 0 and 1 are the date and time forms used by the calendar
        // variant.
        builder.itemType(2);
        builder.titleStringRes(titleRes);
        builder.content(content);

        list.add(builder.build());
    }

    /**
     * Adds a key/value pair that is meant to be displayed to the user on the detail activity as an info line.
     * The content is a calendar value.
     *
     * @param list the list to add the TravelDataViewItem to
     * @param key the key to use in the creation of the TravelDataViewItem, which supplies the content
     * @param titleRes the resID of the display string to use as the title for the content
     * @param timeRepresentation the type of time display to use - either date or time
     */
    protected void addTravelDataViewItemTypeCalendar(@NonNull List list, String key, @StringRes int titleRes, int timeRepresentation)
    {
        Calendar calendar = getCalendarFromKey(key);
        if (calendar == null)
        {
            return;
        }

        TravelDataViewItem.Builder builder = new TravelDataViewItem.Builder();
        // timeRepresentation is passed straight through as the item type, so callers must use 0
        // for date or 1 for time.
        builder.itemType(timeRepresentation);
        builder.titleStringRes(titleRes);
        builder.calendar(calendar);

        list.add(builder.build());
    }
}
