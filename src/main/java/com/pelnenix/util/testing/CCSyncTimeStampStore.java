/*
 * Reads and writes the stored sync timestamps, each kept as a named EventSetting value. Getters
 * return the stored string for one setting name, and the save methods stamp the current time under
 * the matching name through AbstractSyncHelper. Each getInstance call builds a new store, and the
 * object itself holds no state.
 */
package com.pelnenix.util.testing;

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.model.EventSetting;

import java.util.Date;

public class CCSyncTimeStampStore
{
	/**
	 * No save method in this class writes this setting name; it is only read here.
	 */
	public String getAggregateIncrementalSyncTimeStamp()
	{
		return EventSetting.settingValueForName("lastDownSyncUTC");		
	}
	
	public static CCSyncTimeStampStore getInstance()
	{
		return new CCSyncTimeStampStore();
	}

	public String getAttendeeSyncTimeStamp()
	{
		return EventSetting.settingValueForName("attendeesLastSuccessfulSyncDateUTC");	
	}
	
	public String getUserAggregateSyncTimeStamp()
	{
		return EventSetting.settingValueForName("lastUserAggregateDownSyncUTC");
	}
	
	public String getBigSyncTimeStamp()
	{
		return EventSetting.settingValueForName("eventSettingLastBigSyncDateUTC");
	}
	
	public void saveAttendeeSyncTimeStamp()
	{
		AbstractSyncHelper.persistSyncEventSetting("attendeesLastSuccessfulSyncDateUTC", new Date(System.currentTimeMillis()));
	}
	
	public void saveUserAggregateSyncTimeStamp()
	{
		AbstractSyncHelper.persistSyncEventSetting("lastUserAggregateDownSyncUTC", new Date(System.currentTimeMillis()));
	}
	
	public void saveBigSyncTimeStamp()
	{
		AbstractSyncHelper.persistSyncEventSetting("eventSettingLastBigSyncDateUTC", new Date(System.currentTimeMillis()));
	}
	
}
