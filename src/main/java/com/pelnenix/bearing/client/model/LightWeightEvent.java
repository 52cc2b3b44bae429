/*
 * Holds an event summary as a bare JSONObject that is kept in memory and passed between components
 * as a parcelled string. Instances come from fromJSON for server data or from fromEvent, which
 * copies selected fields of a stored Event into the same JSON layout. Getters read keys with opt*
 * calls, so missing keys yield empty strings or false rather than exceptions. Dates are parsed
 * from the yyyy-MM-dd form in the device time zone and used for ordering events by start and then
 * end day.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LightWeightEvents are not persisted in the database, hence the lack of the @DatabaseTable
 * annotation.
 */
@Instrumented
public class LightWeightEvent implements Parcelable
{

  /**
   * Sole state of the object; every getter and the parcel writer read it.
   */
  public JSONObject eventJson;

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    // The JSON travels as its text form; the instrumentation helper produces the same string as
    // toString.
    dest.writeString( eventJson instanceof JSONObject?JSONObjectInstrumentation.toString(eventJson):eventJson.toString() );
  }

  public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {

    @Override
    public LightWeightEvent createFromParcel( Parcel source )
    {
      return new LightWeightEvent( source );
    }

    @Override
    public LightWeightEvent[] newArray( int size )
    {
      return new LightWeightEvent[size];
    }
  };

  private LightWeightEvent( Parcel source )
  {
    String eventString = source.readString();
    try
    {
      // A string that cannot be parsed yields an empty object, so getters return defaults rather
      // than failing.
      this.eventJson = new JSONObject( eventString );
    }
    catch ( JSONException e )
    {
      this.eventJson = new JSONObject();
    }
  }

  private LightWeightEvent() {
    // Use factory methods for creation.
  }

  public static LightWeightEvent fromJSON( JSONObject eventJson )
  {
    // Both Java null and the JSON null sentinel give no event rather than an empty one.
    if ( eventJson == null || JSONObject.NULL.equals( eventJson ) )
    {
      return null;
    }

    LightWeightEvent event = new LightWeightEvent();
    event.setLightWeightEventJson( eventJson );

    return event;
  }

  public static LightWeightEvent fromEvent( @NonNull Event event ) {
    JSONObject eventJson = new JSONObject();
    // A JSONException stops the copying, and the event is still built from whatever keys were
    // added before it.
    try {
      eventJson.put("oid", event.getOid());
      eventJson.put("start_date", event.getAsString("start_date"));
      eventJson.put("end_date", event.getAsString("end_date"));
      eventJson.put("time_zone", event.getTimeZone());
      eventJson.put("name", event.getName());
      eventJson.put("description", event.getEventDescription());
      eventJson.put("locality", event.getLocality());
      eventJson.put("preview", event.isPreview());
      // The type string is one of hidden, locked or public, matching the cases read by
      // getPrivacyLevelForMetric.
      eventJson.put("type", generateEventTypeFromEvent( event ));
      eventJson.put( "icon_url", event.getEventThumbUrl());
      eventJson.put("login_required", event.isLoginRequired());
      eventJson.put("package_encryption_key", event.getPackageEncryptionKey());
    }
    catch ( JSONException e )
    {
    }

    return fromJSON( eventJson );
  }

  private static String generateEventTypeFromEvent( @NonNull Event event )
  {
    // Hidden takes precedence: a hidden private event is typed "hidden", not "locked".
    final boolean isPrivate = event.getIsPrivate();
    if ( event.getIsHidden() )
    {
      return "hidden";
    }
    else if ( isPrivate )
    {
      return "locked";
    }

    return "public";
  }

  public void setLightWeightEventJson( @NonNull JSONObject eventJson )
  {
    this.eventJson = eventJson;
  }

  public String getOid()
  {
    // optString returns an empty string when the key is missing.
    return eventJson.optString( "oid" );
  }

  public Calendar getStartDate()
  {
    // Parses with getCalendarFromString, so a missing or malformed date gives the current moment.
    return getCalendarFromString( eventJson.optString( "start_date" ) );
  }

  public String getStartDateAsString()
  {
    return eventJson.optString( "start_date" );
  }

  public Calendar getEndDate()
  {
    return getCalendarFromString( eventJson.optString( "end_date" ) );
  }

  public String getEndDateAsString()
  {
    return eventJson.optString( "end_date" );
  }

  public String getName()
  {
    return eventJson.optString( "name" );
  }

  public String getLocality()
  {
    return eventJson.optString( "locality" );
  }

  public String getType()
  {
    return eventJson.optString( "type" );
  }

  public boolean getIsPreview()
  {
    return eventJson.optBoolean( "preview" );
  }

  public String getIconUrl()
  {
    return eventJson.optString( "icon_url" );
  }

  public String getDirectoryInfoUrl()
  {
    return eventJson.optString( "directory_info_url" );
  }

  public String getDataCenter() {
    // Matches case-insensitively and returns lower case, e.g. "EU" gives "eu"; anything else,
    // including a missing key, falls back to the current data center.
    String eventDataCenter = eventJson.optString( "datacenter", "" );

    if ( "eu".compareToIgnoreCase(eventDataCenter) == 0 )
    {
      return "eu";
    }
    else if ( "us".compareToIgnoreCase( eventDataCenter ) == 0 )
    {
      return "us";
    }

    return HostProviderManager.getCurrentDataCenter();
  }

  public boolean isLoginRequired() {
    return eventJson.optBoolean("login_required");
  }

  public TrackedParameterValue getPrivacyLevelForMetric()
  {
    // getType never returns null, so the switch is safe on a missing key, and any unknown type
    // counts as public.
    switch ( getType() )
    {
      case "hidden" :
        return TrackedParameterValue.EVENT_PRIVACY_LEVEL_HIDDEN;
      case "locked" :
        return TrackedParameterValue.EVENT_PRIVACY_LEVEL_LOCKED;
      case "public" :
      default:
        return TrackedParameterValue.EVENT_PRIVACY_LEVEL_PUBLIC;
    }
  }

  private Calendar getCalendarFromString( @NonNull String eventStartDateString )
  {
    // Only the day is read; the time fields come out as midnight in the default time zone.
    SimpleDateFormat eventDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
    TimeZone timeZone = TimeZone.getDefault();

    eventDateFormat.setTimeZone( timeZone );
    Calendar eventCalendar = Calendar.getInstance( timeZone );

    try
    {
      // On a ParseException the calendar keeps the time from Calendar.getInstance, that is, the
      // current moment.
      eventCalendar.setTime( eventDateFormat.parse( eventStartDateString ) );
    }
    catch ( ParseException e )
    {
    }

    return eventCalendar;
  }

  /**
   * Orders by start day, then end day: with equal starts, the one ending earlier returns -1, equal
   * starts and ends return 0, anything else returns 1.
   */
  public int compareTimeOrderOfLightWeightEvent( @NonNull LightWeightEvent other )
  {
    // Happens before
    if ( getStartDate().before( other.getStartDate() ) ||
        ( getStartDate().equals( other.getStartDate() ) && getEndDate().before( other.getEndDate() ) ) )
    {
      return -1;
    }
    // Happens at the same time
    else if ( getStartDate().equals( other.getStartDate() ) && getEndDate().equals( other.getEndDate() ) )
    {
      return 0;
    }

    // Happens after
    return 1;
  }
}
