/*
 * Builds a JSON snapshot of the current UTC time and the last recorded time of each sync kind,
 * read through a CCSyncTimeStampStore passed in at construction, and maps a sync name to a sync
 * task to run. The public static strings serve both as JSON keys in the snapshot and as the names
 * getSyncTask compares against.
 */
package com.pelnenix.util.testing;

import android.os.Messenger;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CalabashHelper
{
	
	static
	{
		// integration testing flag is read, its value is not used
		ApplicationDelegate.getContext().getResources().getInteger(R.integer.integration_testing);
	}
    
	/** JSON Key */
    public static String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps";
    public static String CURRENT_TIMESTAMP =  "current_timestamp";
    
    public static String SYNC_AGGREGATE = "sync_aggregate";
    public static String TAG = CalabashHelper.class.getSimpleName();
    public static String SYNC_USER_AGGREGATE = "user_aggregate";
    public static String SYNC_AGGREGATE_BIG = "sync_aggregate_big_sync";
    public static String SYNC_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
    public static String SYNC_ATTENDEE = "attendee_sync";
    
    
    /**
     * Source of every stored timestamp read by getSyncTimestamps; set once in the constructor.
     */
    private final CCSyncTimeStampStore ccSyncTimeStampStore;
    
	public static CalabashHelper getInstance(CCSyncTimeStampStore store)
    {
        return new CalabashHelper(store);
    }
	
	public CalabashHelper(CCSyncTimeStampStore store) {
		this.ccSyncTimeStampStore = store;
	}

	public JSONObject getSyncTimestamps()
	{
		String currentTimestamp = DateUtility.localDateStringForDateAndFormat(new Date(System.currentTimeMillis()), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
		String aggregateIncrementalSyncTimeStamp = ccSyncTimeStampStore.getAggregateIncrementalSyncTimeStamp();
		String attendeeSyncTimeStamp = ccSyncTimeStampStore.getAttendeeSyncTimeStamp();
		String userAggregateSyncTimeStamp = ccSyncTimeStampStore.getUserAggregateSyncTimeStamp();
		String bigSyncTimeStamp = ccSyncTimeStampStore.getBigSyncTimeStamp();
		
		
		// On a JSONException the warning is logged and the object is returned as far as it was
		// filled, so a caller may get it without the nested entry. A null stored timestamp makes
		// org.json put remove that key rather than store null, so a missing setting is simply
		// absent from the nested object.
		JSONObject timestamps = new JSONObject();
		try
		{
			timestamps.put(CURRENT_TIMESTAMP, currentTimestamp);
			
			JSONObject lastSyncTimeStamps = new JSONObject();
			lastSyncTimeStamps.put(SYNC_AGGREGATE_INCREMENTAL, aggregateIncrementalSyncTimeStamp);
			lastSyncTimeStamps.put(SYNC_AGGREGATE_BIG, bigSyncTimeStamp);
			lastSyncTimeStamps.put(SYNC_USER_AGGREGATE, userAggregateSyncTimeStamp);
			lastSyncTimeStamps.put(SYNC_ATTENDEE, attendeeSyncTimeStamp);
			
			timestamps.put(LAST_SYNC_TIMESTAMPS, lastSyncTimeStamps);
		}
		catch (JSONException e)
		{
			CCLogger.warn(TAG, "Error creating sync timestamp json " + e.getMessage());
		}
		
		return timestamps;
		
	}

	/**
	 * Returns a fresh task on each call, and each sync task gets a new AtomicBoolean set to false.
	 * A null syncName throws NullPointerException because equals is called on it.
	 * SYNC_AGGREGATE_BIG and SYNC_AGGREGATE_INCREMENTAL have no case here, so like any unknown
	 * name they fall through to the no-op task.
	 */
	public static ISyncTask getSyncTask(final String syncName)
	{
		if (syncName.equals(SYNC_USER_AGGREGATE))
		{
			return new UserAggregateSync(new AtomicBoolean(false));
		}
		else if (syncName.equals(SYNC_ATTENDEE))
		{
			return new AttendeeSync(new AtomicBoolean(false));
		}
		else if (syncName.equals(SYNC_AGGREGATE))
		{
			return new DatabaseSync();
		}
		// Fallback task whose three methods do nothing, so callers always get a non-null task.
		return new ISyncTask()
		{
			
			@Override
			public void sync(Messenger messenger)
			{
			}
			
			@Override
			public void sync()
			{
			}
			
			@Override
			public void interrupt()
			{
			}
		};
	}


}
