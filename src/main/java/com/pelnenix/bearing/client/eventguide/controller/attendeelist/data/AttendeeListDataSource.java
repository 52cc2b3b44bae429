/*
 * Pages attendee rows from the attendees content provider into a positional paged list, ordered by
 * a sort order and filtered by search criteria. loadInitial first works out whether hidden
 * attendees may exist, applies the sign-in and search-only gates, then fixes the total count
 * (capped at 500 while searching) and a loading-state message. Both loadInitial and loadRange
 * fetch rows through loadRangeInternal with an offset and limit. When hidden attendees are
 * possible, the total includes one extra last slot, which the page that reaches the end fills with
 * HiddenAttendeeListItem. loadRange reads totalCount, hasHiddenAttendees and displayOrder as
 * loadInitial left them, so loadInitial must run first.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.paging.PositionalDataSource;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.HiddenAttendeeListItem;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An AttendeeListDataSource adapter handles data retrieval and paging
 */
public class AttendeeListDataSource extends PositionalDataSource<AttendeeListItem>
{
    private static final String TAG = "AttendeeListDataSource";
    /**
     * Visibility is stored as text, so rows count as visible when the column holds '1', 't' or
     * 'true'.
     */
    private static final String attendeeVisibleCriteria
            = String.format("%1$s = '1' OR %1$s = 't' OR %1$s = 'true'",
            "visible_on_attendee_list");

    /**
     * Null until loadInitial runs; afterwards "success" or a message saying why the list is empty,
     * capped, or still syncing.
     */
    private String loadingState = null;

    private final AttendeeListSearchByCriteria searchByCriteria;
    private final Attendee.AttendeeSortOrder sortOrder;
    private Attendee.AttendeeDisplayOrder displayOrder;
    /**
     * Includes the extra hidden-attendee slot when there is one; it is 0 when a gate blocks
     * loading.
     */
    private int totalCount;
    /**
     * Starts true and is reset at the beginning of each loadInitial; computeTotalCount reads it to
     * decide whether to add the extra slot.
     */
    private boolean hasHiddenAttendees = true;

    public AttendeeListDataSource(Attendee.AttendeeSortOrder sortOrder,
    		AttendeeListSearchByCriteria searchByCriteria)
    {
        this.searchByCriteria = searchByCriteria;
        this.sortOrder = sortOrder;
    }

    /**
     * this is the core logic to load the data with incremental count and startPostion
     *
     * @param startPosition, the beginning index of the data records would like to load
     * @param loadSize,      data item count would like to load in each round
     * @return a list of the attendee data
     */
    @NonNull
    private List<AttendeeListItem> loadRangeInternal(int startPosition, int loadSize)
    {
        List<AttendeeListItem> items = new ArrayList<>();

        //Define the data columns to return
        String[] attendeeAttributes = Attendee.COLUMNS;

        String orderBy = orderBy(sortOrder);

        // Only the rows inside totalCount are loaded: past the search cap, or in the
        // hidden-attendee row's slot, a page gets no rows of the database.
        loadSize = Math.max(0, Math.min(loadSize, totalCount - (hasHiddenAttendees ? 1 : 0) - startPosition));

        Uri uri = AttendeeContentProvider.getUri("attendees").buildUpon()
                .appendQueryParameter("offset", String.valueOf(startPosition))
                .appendQueryParameter("limit", String.valueOf(loadSize))
                .build();

        // Filtering uses the search criteria's LIKE clause and values on every page, so the pages
        // match the rows counted in computeTotalCount.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                uri,
                AttendeeContentProvider.getProjection(attendeeAttributes),
                searchByCriteria.getLikeWhereClause(),
                searchByCriteria.getLikeWhereValues(),
                orderBy);

        //If we have a hit
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    AttendeeListItem.Builder builder = new AttendeeListItem.Builder();
                    builder.oid(getCursorString(cursor, "oid"));
                    builder.ident(getCursorString(cursor, "ident"));
                    builder.firstName(getCursorString(cursor, "first_name"));
                    builder.lastName(getCursorString(cursor, "last_name"));
                    // Every item of the page gets the display order read in loadInitial.
                    builder.nameDisplayOrder(displayOrder);
                    builder.suffix(getCursorString(cursor, "suffix"));
                    builder.jobTitle(getCursorString(cursor,"job_title"));
                    builder.organization(getCursorString(cursor, "organization_name"));
                    builder.avatarUrl(getCursorString(cursor, "avatar_url"));
                    // The header comes from the last name for LNAME and from the first name for
                    // every other sort order, alongside state and organization.
                    builder.sectionHeader(generateSectionHeader(
                            sortOrder == Attendee.AttendeeSortOrder.LNAME
                                    ? getCursorString(cursor, "last_name")
                                    : getCursorString(cursor, "first_name"),
                            getCursorString(cursor, "state"),
                            getCursorString(cursor, "organization_name")));
                    items.add(builder.build());
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return items;
    }

    private String getCursorString(@NonNull Cursor cursor, @NonNull String columnName)
    {
        // A column missing from the cursor gives null instead of an exception.
        int columnIndex = cursor.getColumnIndex(columnName);
        if(columnIndex == -1)
        {
            return null;
        }
        return cursor.getString(columnIndex);
    }

    private String generateSectionHeader(String displayName, String state, String organizationName)
    {
        String sectionTitle = "";

        switch (sortOrder)
        {
            case LNAME:
            case FNAME:

                // Name sorts use the uppercased first character, so "smith" gives "S"; an empty or
                // null name gives an empty header.
                if (!TextUtils.isEmpty(displayName))
                {
                    sectionTitle = displayName.substring(0, 1).toUpperCase(Locale.US);
                }
                break;
            case STATE:
                sectionTitle = (TextUtils.isEmpty(state)) ? "" : state;
                break;
            case COMPANY:
                sectionTitle = (TextUtils.isEmpty(organizationName)) ? "" : organizationName;
                break;
        }

        // Any sort order not listed in the switch gets an empty header.
        return sectionTitle.trim();
    }

    private static String orderBy(Attendee.AttendeeSortOrder so)
    {
        StringBuilder order = new StringBuilder();

        // Every ORDER BY starts with the custom CASE rank, so the sort order only orders rows
        // within each rank.
        order.append(getCustomOrder());

        String primarySort = so.getPrimarySort();
        if(TextUtils.isEmpty(primarySort))
        {
            // Without a primary sort column, rows within a rank are ordered by sort_index alone,
            // ignoring case.
            order.append(String.format(", %s COLLATE NOCASE ASC", "sort_index"));
        }
        else
        {
        	String secondarySort = so.getSecondarySort();
        	String tertieryStort = so.getTertiarySort();

        	// Sort the primary results such that blank values are at the end
        	order.append(String.format(", IFNULL(NULLIF(a.%s, ''), 'zzzzz') COLLATE NOCASE ASC", primarySort));

        	if(!TextUtils.isEmpty(secondarySort))
        	{
        		order.append(String.format(", a.%s COLLATE NOCASE ASC", secondarySort));
        	}

        	if(!TextUtils.isEmpty(tertieryStort))
        	{
        		order.append(String.format(", a.%s COLLATE NOCASE ASC", tertieryStort));
        	}
        }
        return order.toString();
    }

    private static String getCustomOrder()
    {
        // The CASE ranks rows by the first character of sort_index: 1 when it is outside the
        // listed set, 2 for any other non-empty value, 3 for an empty value, so empty values come
        // last.
        return String.format("CASE "
                + "  WHEN lower(substr(%1$s,1,1)) NOT IN "
                + "     ('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','\u200e') THEN 1 "
                + "  WHEN %1$s<>'' THEN 2 "
                + "  ELSE 3 END", "sort_index");
    }

    /**
     * Loads the first page of attendees.
     *
     * @param params   the parameters to load initial data
     * @param callback a call back that an action we can do once load the data.
     */
    @Override
    public void loadInitial(@NonNull PositionalDataSource.LoadInitialParams params, @NonNull PositionalDataSource.LoadInitialCallback<AttendeeListItem> callback)
    {
        // Must run before computeTotalCount, which reads this field; it may make a blocking server
        // request.
        this.hasHiddenAttendees = hasHiddenAttendees();

        String attendeeListDisplayMode = EventSetting.settingValueForName(
                "attendee_list_display_mode");
        boolean isSearchOnlyMode = "search_only"
                .equals(attendeeListDisplayMode);

        // Starts as success and is replaced by the first gate that applies below.
        loadingState = "success";

        // if the feature flag and user isn't authenticated, load nothing
        if(ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")
                && !AuthenticationHelper.isAuthenticated())
        {
            loadingState = "cannot load the list if not an authenticated user";
            totalCount = 0;
        }
        else if(isSearchOnlyMode && !searchByCriteria.isSearching())
        {
            loadingState = "cannot load the list without a search term";
            totalCount = 0;
        }
        else
        {
            totalCount = computeTotalCount();
            //Exception:  search results capped at 500
            if (searchByCriteria.isSearching() && totalCount > 500)
            {
                loadingState = "search result exceed the search limit";
                totalCount = 500;
                if(hasHiddenAttendees)
                {
                    ++totalCount;
                }
            }
        }

        // Read before loadRangeInternal, which stamps it on each built item.
        this.displayOrder = Attendee.AttendeeDisplayOrder.get();

        // With totalCount 0 the position and size are 0, so the query asks for a limit of 0.
        int position = PositionalDataSource.computeInitialLoadPosition(params, totalCount);
        int loadSize = PositionalDataSource.computeInitialLoadSize(params, position, totalCount);
        List<AttendeeListItem> items = loadRangeInternal(position, loadSize);

        // The sync message replaces only a success state, so a gate or cap message wins.
        if (loadingState.equals("success")
                && AttendeeSync.hasRemainingAttendeesToSync())
        {
            loadingState = "the attendee sync is still happening";
        }

        try
        {
            // Example: totalCount 101, position 0, size 101: the database gives 100 rows and the
            // hidden item fills the 101st slot.
            boolean isLastRecord = ((totalCount) == position + loadSize);

            if (totalCount > 0 && isLastRecord && hasHiddenAttendees)
            {
                items.add(HiddenAttendeeListItem.instance);
            }
            callback.onResult(items, position, totalCount);
        }
        catch (IllegalArgumentException ignore)
        {
            // retry with freshly computed position and load size
            loadInitial(params, callback);
        }
    }

    public String getLoadingStateMessage()
    {
        return loadingState;
    }

    /**
     * It will be called when it needs to load more data.
     *
     * @param params   it is a structure of two integers, these integers will be the startPosition and loadSize
     * @param callback it is a function to call once the data loading is done.
     */
    @Override
    public void loadRange(@NonNull PositionalDataSource.LoadRangeParams params, @NonNull PositionalDataSource.LoadRangeCallback<AttendeeListItem> callback)
    {
        List<AttendeeListItem> items = loadRangeInternal(
                params.startPosition,
                params.loadSize);

        // Compares the requested range, not the rows returned, with totalCount, so only the page
        // whose range ends at the last slot gets the hidden item.
        boolean isLastRecord = totalCount == (params.startPosition + params.loadSize);

        if (totalCount > 0 && isLastRecord && hasHiddenAttendees)
        {
            items.add(HiddenAttendeeListItem.instance);
        }
        callback.onResult(items);
    }

    /**
     * Calculate the data records count which would be loaded.
     *
     * @return the count of total records in the full dataset
     */
    private int computeTotalCount()
    {
        int totalCount = 0;

        // Searching counts matching rows through the provider with the same LIKE clause the pages
        // use; otherwise visible attendees are counted directly.
        if (searchByCriteria.isSearching())
        {
            Uri uri = AttendeeContentProvider.getUri("attendees").buildUpon().build();

            String[] projection = new String[] {String.format("count(*) AS %s", "rowCount") };
            Cursor cursor = null;
            try
            {
                cursor = ApplicationDelegate.getContext().getContentResolver().query(
                        uri,
                        projection,
                        searchByCriteria.getLikeWhereClause(),
                        searchByCriteria.getLikeWhereValues(),
                        null /* sort order */);

                if (cursor != null && cursor.moveToFirst())
                {
                    totalCount = cursor.getInt(cursor.getColumnIndex("rowCount"));
                }
            }
            catch (DatabaseException de)
            {
                // A database failure is logged and the count stays 0.
                CCLogger.error(TAG, "computeTotalCount", "get total count of the search result failed", de);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            totalCount = (int) SyncObject.getCount(Attendee.class, attendeeVisibleCriteria);
        }

        // An empty result gets no hidden slot, so an empty list stays empty.
        if(totalCount > 0 && hasHiddenAttendees)
        {
            ++totalCount;
        }

        return totalCount;
    }

    protected boolean checkEventHasHiddenAttendees()
    {
        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_HAS_HIDDEN_ATTENDEES_URL);
        // Blocks until the server answers, so it must not run on the main thread.
        HttpResult response = CompassHttpClient.getInstance()
                .get(uri.toString(), null, null)
                .waitForResponse();
        if(response instanceof JsonHttpResult)
        {
            JSONObject json = ((JsonHttpResult)response).json;
            if(json != null)
            {
                // A missing key, a null body or a non-JSON response all count as having hidden
                // attendees.
                return json.optBoolean("has_hidden", true);
            }
        }

        return true;
    }

    private boolean hasHiddenAttendees()
    {
        Event event = Event.getSelectedEvent();
        // A selected event that is not invite-only is treated as having hidden attendees without a
        // server request.
        if(event != null && !event.isInviteOnly())
        {
            return true;
        }
        // no selected event or an invite-only event: ask the server
        return checkEventHasHiddenAttendees();
    }
}
