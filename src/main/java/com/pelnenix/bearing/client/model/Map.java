/*
 * Wraps one row of the maps table, either an image map or a geo map, as a SyncObject. Width,
 * height and tile size are not columns but MapSetting rows keyed by this map's oid and a setting
 * name, and they are parsed to integers on each read. Tile files live under the event's asset
 * folder in map_tiles/<map oid>/<image_updated_at in epoch millis>, so a new image timestamp gives
 * a new tile folder. Equality follows the same two values, oid and image_updated_at.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable
{

  /**
   * getType maps the stored map_type string onto these constants by exact name.
   */
  public enum MapType
  {
    IMAGE, GEO
  }

  private final static String TAG = Map.class.getSimpleName();

  public Map()
  {
    super();
  }

  public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {

    @Override
    public Map createFromParcel( Parcel source )
    {
      return new Map( source );
    }

    @Override
    public Map[] newArray( int size )
    {
      return new Map[size];
    }
  };

  public Map( Parcel source )
  {
    super( source );

  }

  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
  {
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
    propertyNamesAndTypes.put( "name", String.class );
    propertyNamesAndTypes.put( "map_type", String.class );
    propertyNamesAndTypes.put( "tile_package_url", String.class );
    // Stored as a UTC date through putUTC and read back with getAsUTCDate.
    propertyNamesAndTypes.put( "image_updated_at", Date.class );
    return propertyNamesAndTypes;
  }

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

  public String getMapType()
  {
    return this.getAsString( "map_type" );
  }

  public void setMapType( String mapType )
  {
    this.put( "map_type", mapType );
  }

  public int getHeight()
  {
    // Comes from the map.height setting, not from a column, and is Integer.MIN_VALUE when the
    // setting is absent.
    return heightSetting();
  }

  public int getWidth()
  {
    return widthSetting();
  }

  public String getTilePackageUrl()
  {
    return this.getAsString( "tile_package_url" );
  }

  public void setTilePackageUrl( String tilePackageUrl )
  {
    this.put( "tile_package_url", tilePackageUrl );
  }

  public Date getImageUpdatedAt()
  {
    return this.getAsUTCDate( "image_updated_at" );
  }

  public void setImageUpdatedAt( Date imageUpdatedAt )
  {
    this.putUTC( "image_updated_at", imageUpdatedAt );
  }

  @Override
  public String toString()
  {
    return this.getFormattedValues( "oid", "name", "map_type" );
  }

  public String settingAsStringForName( final String settingName )
  {
    // Runs a database query on every call; callers reading several settings pay one query each.
    final MapSetting mapSetting = MapSetting.findFirstByCriteria( MapSetting.class, "map_oid = ? AND name = ?", this.getOid(), settingName );
    return mapSetting != null ? mapSetting.getValue() : null;

  }

  public int settingAsIntegerForName( final String settingName )
  {
    final String value = settingAsStringForName( settingName );
    // An absent setting gives Integer.MIN_VALUE; a value that is not an integer makes parseInt
    // throw NumberFormatException.
    return value == null ? Integer.MIN_VALUE : Integer.parseInt( value );
  }

  public int widthSetting()
  {
    return settingAsIntegerForName( "map.width" );
  }

  public int heightSetting()
  {
    return settingAsIntegerForName( "map.height" );
  }

  public int tileSizeSetting()
  {
    return settingAsIntegerForName( "map.tileSideLength" );
  }

  public String getFullTileBaseDir(@NonNull final String eventOid )
  {
    // Checks the raw column before building the path; getTileFolderName logs and returns null when
    // the date is missing.
    if ( StringUtility.isNullOrEmpty( getAsString( "image_updated_at" ) ) )
    {
      CCLogger.warn( TAG, "getFullTileBaseDir: image updated at was null!  Versioning may not operate correctly." );
    }
    // E.g. oid m1 with image_updated_at at epoch millis 1700000000000 gives <event
    // assets>map_tiles/m1/1700000000000.
    return getParentDirForMap( eventOid ) + '/' + getTileFolderName();
  }

  public String getParentDirForMap(@NonNull final String eventOid )
  {
    return getMapTilesBaseDirectory( eventOid ) + getOid();
  }

  public String getTileFolderName()
  {
    final Date imageUpdatedAt = getImageUpdatedAt();
    if ( imageUpdatedAt == null )
    {
      CCLogger.error( TAG, "getTileFolderName: imageUpdatedAt is null for map=" + this );
      return null;
    }
    else
    {
      // Epoch milliseconds, so each image update yields a different folder name.
      return String.valueOf( imageUpdatedAt.getTime() );
    }

  }

  private String getMapTilesBaseDirectory(@NonNull final String eventOid )
  {
    return FileManager.getEventAssetAbsolutePath( eventOid ) + "map_tiles/";
  }

  public MapType getType()
  {
    // Enum valueOf throws for a null or unrecognised map_type.
    return MapType.valueOf( getMapType() );
  }

  @Override
  public boolean equals( Object o )
  {
    // Two maps are equal when both oid and image_updated_at match, each compared null-safely; the
    // same oid with a newer image date is not equal.
    if ( o instanceof Map )
    {
      Map otherMap = (Map) o;
      boolean equal = true;
      if ( this.getOid() != null )
      {
        equal = this.getOid().equals( otherMap.getOid() );
      }
      else
      {
        equal = otherMap.getOid() == null;
      }
      if ( this.getImageUpdatedAt() != null )
      {
        equal = equal && this.getImageUpdatedAt().equals( otherMap.getImageUpdatedAt() );
      }
      else
      {
        equal = otherMap.getImageUpdatedAt() == null && equal;
      }
      return equal; // all of the attributes we would version on
    }
    else
    {
      return super.equals( o );
    }
  }

  @NonNull
  public static String getMapTypeStringForMetrics( Map map )
  {
    // A null map is reported as a geo map.
    MapType type = MapType.GEO;
    if ( map != null )
    {
      type = map.getType();
    }
    return ( MapType.IMAGE == type ) ? TrackedParameterContext.ACTION_CONTEXT_IMAGE_MAP.toString()
        : ( MapType.GEO == type ) ? TrackedParameterContext.ACTION_CONTEXT_GEO_MAP.toString() : "undefined map_type";
  }

  @Override
  public int describeContents()
  {
    // No file descriptors are written, so the flags are 0.
    return 0;
  }
}
