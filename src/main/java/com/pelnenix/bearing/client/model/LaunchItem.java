/*
 * Wraps one row of the launch_items table as a SyncObject whose column values live in the parent's
 * key-value store, read and written through typed getters and setters. Static finders query that
 * table and filter rows through GroupRestriction, so only rows the current user may view are
 * returned. getLoadable resolves the icon: a themed image looked up by icon name, backed by a
 * density-specific default built from a string resource. Both are wrapped in square SizedLoadables
 * sized for the device, and the themed one is tinted when possible.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Declares no fields of its own, so parcelling and persistence rely entirely on the SyncObject
 * parent.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements INavigable, Parcelable {

  private static final String TAG = LaunchItem.class.getSimpleName();

  public LaunchItem()
  {
    super();
  }

  /**
   * Rebuilds items through the Parcel constructor, which hands the whole parcel to SyncObject.
   */
  public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {

    @Override
    public LaunchItem createFromParcel( Parcel source )
    {
      return new LaunchItem( source );
    }

    @Override
    public LaunchItem[] newArray( int size )
    {
      return new LaunchItem[size];
    }
  };

  public LaunchItem( Parcel source )
  {
    super( source );
  }

  /**
   * Only the first match decides, so when several URLs contain the text, the result depends on
   * which row the query returns first.
   */
  public static boolean hasViewableItem( @NonNull String url )
  {
    // The pattern has % on both sides, so it matches any stored URL containing the argument, e.g.
    // "news" matches ".../news/today".
    List<LaunchItem> items = SyncObject.findByCriteria( LaunchItem.class, "url LIKE ?", "%" + url + "%" );
    if ( items != null && items.size() != 0 )
    {
      return GroupRestriction.isUserAllowedToViewEntity( "launch_items", items.get( 0 ).getOid() );
    }

    return false;
  }

  /**
   * Returns all the viewable LaunchItems.
   *
   * @return A sorted list of all the LaunchItems.
   */
  public static List<LaunchItem> getAllViewableItems()
  {
    // We ask for the group restriction subquery of LaunchItems.
    String groupRestrictionSubQuery = GroupRestriction.getRawQueryForEntity( "launch_items" );

    // Sort them by the 'sequence number' so they appear in the correct order.
    String query = groupRestrictionSubQuery
        + " ORDER BY sequence_number ASC";

    return SyncObject.findByRawQuery( LaunchItem.class, query );
  }

  /**
   * Adds this table's columns to the parent's map; LinkedHashMap keeps insertion order, so the
   * parent's columns come first.
   */
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
  {
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
    propertyNamesAndTypes.put( "name", String.class );
    propertyNamesAndTypes.put( "display_name", String.class );
    propertyNamesAndTypes.put( "url", String.class );
    propertyNamesAndTypes.put( "sequence_number", Integer.class );
    propertyNamesAndTypes.put( "icon_name", String.class );
    propertyNamesAndTypes.put( "auth_required", Boolean.class );
    propertyNamesAndTypes.put( "app_url", String.class);
    propertyNamesAndTypes.put( "dynamic_url", String.class);
    return propertyNamesAndTypes;
  }

  /**
   * Rebuilds the full map on every call, as propertyType below also does.
   */
  public Set<String> propertyNames()
  {
    return propertyNamesAndTypes().keySet();
  }

  @Override
  public Class<?> propertyType( String propertyName )
  {
    return propertyNamesAndTypes().get( propertyName );
  }

  public String getName()
  {
    return this.getAsString( "name" );
  }

  public void setName( String name )
  {
    this.put( "name", name );
  }

  public String getDisplayName()
  {
    return this.getAsString( "display_name" );
  }

  public void setDisplayName( String displayName )
  {
    this.put( "display_name", displayName );
  }

  @Override
  public String getUrl()
  {
    String url = this.getAsString( "url" );
    // A missing URL comes back as an empty string, so callers of the INavigable getter never get
    // null.
    return url == null ? "" : url;
  }

  public void setUrl( String url )
  {
    this.put( "url", url );
  }

  public int getSequenceNumber()
  {
    return getAsIntPrimitive( "sequence_number" );
  }

  public void setSequenceNumber( Integer sequenceNumber )
  {
    this.put( "sequence_number", sequenceNumber );
  }

  public void setIconName( String iconName )
  {
    this.put( "icon_name", iconName );
  }

  public String getIconName()
  {
    return this.getAsString( "icon_name" );
  }

  public boolean isLocked()
  {
    // A locked item is exactly one whose auth_required flag is set.
    return getAuthRequired();
  }

  public Boolean getAuthRequired()
  {
    return this.getAsBoolean( "auth_required" );
  }

  public void setAuthRequired( Boolean isAuthRequired )
  {
    this.put( "auth_required", isAuthRequired );
  }

  public String getAppUrl()
  {
    return this.getAsString( "app_url");
  }

  public void setAppUrl( String appUrl )
  {
    this.put( "app_url", appUrl );
  }

  public String getDynamicUrl()
  {
    return this.getAsString( "dynamic_url");
  }

  public void setDynamicUrl( String dynamicUrl )
  {
    this.put( "dynamic_url", dynamicUrl );
  }

  @Override
  public String toString()
  {
    // Lists the key columns in this order for logging.
    return this.getFormattedValues( "oid", "name", "display_name", "icon_name", "sequence_number", "url", "auth_required" );
  }

  public ILoadable getLoadable(Resources resources)
  {
    return getLoadable(this.getIconName(), this.getThemedIconName(), resources);
  }

  @Nullable
  public static ILoadable getLoadable(String iconString, String defaultIconString, Resources resources) {
    JSONObject themedImage = ResourceProxy.getThemedImageJsonForKey(iconString);
    Field field = null;
    int defaultIconRes = 0;
    try
    {
      // defaultIconString must match a field name in R.string; a name with no such field jumps to
      // the catch below.
      field = R.string.class.getDeclaredField(defaultIconString);
      // The field is static, so the argument passed to getInt is ignored and the resource id is
      // read.
      defaultIconRes = field.getInt( defaultIconString );
    }
    catch ( ReflectiveOperationException e )
    {
      CCLogger.log( TAG, "getLoadable:", "failed to generate default for " + defaultIconString );
      // Any reflection failure falls back to the compass resource, so a usable resource id is
      // always set before the fallback is built.
      defaultIconRes = R.string.ic_compass;
    }

    ILoadable fallback = null;

    Resources deviceResources = ApplicationDelegate.getContext().getResources();

    // Square icon sized for the device class and display density.
    int width = LoadableDisplayMetrics.iconDimension( ApplicationDelegate.isTablet(), BucketUtil.DisplayBucket.valueOf( deviceResources.getDisplayMetrics().densityDpi ).value() );
    // Icons are square, so the height is the same computed dimension as the width.
    int height = width;

    try
    {
      // The default string is a format pattern whose one argument is the density bucket name in
      // lower case; Locale.ENGLISH keeps the lowercasing independent of the device language.
      String combinedPath = deviceResources.getString( defaultIconRes, BucketUtil.DisplayBucket.valueOf( deviceResources.getDisplayMetrics().densityDpi ).toString().toLowerCase( Locale.ENGLISH ) );
      fallback = new ThemedLoadable( combinedPath );
      fallback = new SizedLoadable(fallback, null, width, height);
    }
    catch ( Resources.NotFoundException e )
    {
      CCLogger.error( TAG, "getLoadable:", "failed to generate fallback for " + defaultIconRes, e );
    }

    // Without a themed image the sized fallback is returned, which may be null.
    ILoadable loadable = fallback;
    if ( themedImage != null )
    {
      loadable = new ThemedLoadable( themedImage );
      // The fallback is passed along so the sized wrapper has something to use in place of the
      // themed image.
      loadable = new SizedLoadable(loadable, fallback, width, height);
      // Tinting needs a Resources to read the color, so a null argument returns the themed icon
      // untinted.
      if ( resources != null)
      {
        // Non-tintable images, such as full-color artwork, are returned as they are.
        if (!loadable.isTintable())
        {
          return loadable;
        }
        final int tintColor = resources.getColor( R.color.event_icons_tint );
        loadable.setThemedTintColor( tintColor );
      }
    }
    return loadable;
  }

  public String getAssetPath()
  {
    // Returns null without a themed image and an empty string when the JSON has no "path" key,
    // since optString defaults to "".
    JSONObject themedImage = ResourceProxy.getThemedImageJsonForKey( this.getIconName() );
    String iconPath = null;

    if ( themedImage != null )
    {
      iconPath = themedImage.optString( "path" );
    }
    return iconPath;
  }

  public String getAssetUrl()
  {
    // Same rules as getAssetPath, but for the "uri" key.
    JSONObject themedImage = ResourceProxy.getThemedImageJsonForKey( this.getIconName() );
    String iconUrl = null;

    if ( themedImage != null )
    {
      iconUrl = themedImage.optString( "uri" );
    }
    return iconUrl;
  }

  public String getThemedIconName()
  {
    // Builds the R.string field name used for the default icon; a null icon name gives "ic_null",
    // which has no matching field, so getLoadable falls back to the compass icon.
    return "ic_" + this.getIconName();
  }

  @Override
  public int describeContents()
  {
    // No file descriptors are written, so the flags are 0.
    return 0;
  }
}
