/*
 * Wraps one row of the locations table as a SyncObject: a named place on a map with coordinates, a
 * postal address, contact channels and social profile links. Each getter and setter reads or
 * writes one column in the parent's key-value store by its database name. Through the social-data
 * methods a location identifies itself by oid and table name. Related records placed at this
 * location on its map are read from the v_map_locations view with a raw SQL query built from the
 * oid and map oid.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * All columns declared below are stored in the parent's value map under their database names, so a
 * key spelled differently in a getter and in propertyNamesAndTypes would not be found.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IContactInfo, ISocialData
{

	/**
	 * Extends the parent's column map; order matters only as LinkedHashMap insertion order, with
	 * parent columns first.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
		// map_oid ties the location to the map it appears on and is also a filter in the
		// related-records query.
		propertyNamesAndTypes.put("map_oid", String.class);
		propertyNamesAndTypes.put("name", String.class);
		propertyNamesAndTypes.put("location_description", String.class);
		propertyNamesAndTypes.put("main_sponsor", String.class);
		// Latitude and longitude are stored as Double columns, while coordinates is a separate
		// String column.
		propertyNamesAndTypes.put("latitude", Double.class);
		propertyNamesAndTypes.put("longitude", Double.class);
		propertyNamesAndTypes.put("coordinates", String.class);
		propertyNamesAndTypes.put("address", String.class);
		propertyNamesAndTypes.put("address_2", String.class);
		propertyNamesAndTypes.put("city", String.class);
		propertyNamesAndTypes.put("state", String.class);
		propertyNamesAndTypes.put("country", String.class);
		propertyNamesAndTypes.put("zipcode", String.class);
		propertyNamesAndTypes.put("is_persisted", Boolean.class);
		propertyNamesAndTypes.put("website", String.class);
		propertyNamesAndTypes.put("website_2", String.class);
		propertyNamesAndTypes.put("phone_mobile", String.class);
		propertyNamesAndTypes.put("phone_work", String.class);
		propertyNamesAndTypes.put("phone_other", String.class);
		propertyNamesAndTypes.put("phone_other_type", String.class);
		propertyNamesAndTypes.put("email", String.class);
		propertyNamesAndTypes.put("email_2", String.class);
		propertyNamesAndTypes.put("twitter_url", String.class);
		propertyNamesAndTypes.put("linkedin_url", String.class);
		propertyNamesAndTypes.put("facebook_url", String.class);
		return propertyNamesAndTypes;
	}

	/**
	 * Rebuilds the full map on each call, as propertyType also does.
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

    /**
     * Reads the is_persisted column declared above; the value comes back boxed, as returned by
     * getAsBoolean.
     */
    public Boolean getIsPersisted()
    {
        return this.getAsBoolean("is_persisted");
    }

    public void setIsPersisted(Boolean isPersisted)
    {
        this.put("is_persisted", isPersisted);
    }

	/**
	 * Used together with the oid to scope the related-records query to one map.
	 */
	public String getMapOid()
	{
        return this.getAsString("map_oid");
    }

	public void setMapOid(String mapOid)
    {
        this.put("map_oid", mapOid);
    }

	public String getName()
    {
        return this.getAsString("name");
    }

	public void setName(String name)
    {
        this.put("name", name);
    }

	public String getLocationDescription()
    {
        return this.getAsString("location_description");
    }

	public void setLocationDescription(String locationDescription)
    {
        this.put("location_description", locationDescription);
    }

	public String getMainSponsor()
    {
        return this.getAsString("main_sponsor");
    }

	public void setMainSponsor(String mainSponsor)
    {
        this.put("main_sponsor", mainSponsor);
    }

    /**
     * Returns the boxed value from getAsDouble rather than a primitive.
     */
    public Double getLatitude()
    {
        return this.getAsDouble("latitude");
    }

    public void setLatitude(Double latitude)
    {
        this.put("latitude", latitude);
    }

    public Double getLongitude()
    {
        return this.getAsDouble("longitude");
    }

    public void setLongitude(Double longitude)
    {
        this.put("longitude", longitude);
    }

	public String getCoordinates()
    {
        return this.getAsString("coordinates");
    }

	public void setCoordinates(String coordinates)
    {
        this.put("coordinates", coordinates);
    }

	public String getAddress()
    {
        return this.getAsString("address");
    }

	public void setAddress(String address)
    {
        this.put("address", address);
    }

    public String getAddress2()
    {
        return this.getAsString("address_2");
    }

    public void setAddress2(String address2)
    {
        this.put("address_2", address2);
    }

	public String getCity()
    {
        return this.getAsString("city");
    }

	public void setCity(String city)
    {
        this.put("city", city);
    }

	public String getState()
    {
        return this.getAsString("state");
    }

	public void setState(String state)
    {
        this.put("state", state);
    }

	public String getCountry()
    {
        return this.getAsString("country");
    }

	public void setCountry(String country)
    {
        this.put("country", country);
    }

	public String getZipcode()
    {
        return this.getAsString("zipcode");
    }

	public void setZipcode(String zipcode)
    {
        this.put("zipcode", zipcode);
    }

	/**
	 * The three phone columns and phone_other_type are independent; nothing here links the type to
	 * the number.
	 */
	public String getPhoneWork()
    {
        return this.getAsString("phone_work");
    }

	public void setPhoneWork(String phoneWork)
    {
        this.put("phone_work", phoneWork);
    }

	public String getPhoneMobile()
    {
        return this.getAsString("phone_mobile");
    }

	public void setPhoneMobile(String phoneMobile)
    {
        this.put("phone_mobile", phoneMobile);
    }

	public String getPhoneOther()
    {
        return this.getAsString("phone_other");
    }

	public void setPhoneOther(String phoneOther)
    {
        this.put("phone_other", phoneOther);
    }

	public String getPhoneOtherType()
    {
        return this.getAsString("phone_other_type");
    }

	public void setPhoneOtherType(String phoneOtherType)
    {
        this.put("phone_other_type", phoneOtherType);
    }

	public String getEmail()
    {
        return this.getAsString("email");
    }

	public void setEmail(String email)
    {
        this.put("email", email);
    }

    public String getEmail2()
    {
        return this.getAsString("email_2");
    }

    public void setEmail2(String email2)
    {
        this.put("email_2", email2);
    }

	public String getWebsite()
    {
        return this.getAsString("website");
    }

	public void setWebsite(String website)
    {
        this.put("website", website);
    }

    public String getWebsite2()
    {
        return this.getAsString("website_2");
    }

    public void setWebsite2(String website2)
    {
        this.put("website_2", website2);
    }

	public String getTwitterUrl()
    {
        return this.getAsString("twitter_url");
    }

	public void setTwitterUrl(String twitterUrl)
    {
        this.put("twitter_url", twitterUrl);
    }

	public String getFacebookUrl()
    {
        return this.getAsString("facebook_url");
    }

	public void setFacebookUrl(String facebookUrl)
    {
        this.put("facebook_url", facebookUrl);
    }

	public String getLinkedinUrl()
    {
        return this.getAsString("linkedin_url");
    }

    /**
     * Social data for a location is keyed by its own oid together with the table name below.
     */
    @Override
    public String getSocialDataEntityOid() {
        return this.getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        // Must match the table name in the @DatabaseTable annotation for lookups keyed by table to
        // line up.
        return "locations";
    }

    public void setLinkedinUrl(String linkedinUrl)
    {
        this.put("linkedin_url", linkedinUrl);
    }

    /**
     * Alias for getName with no extra logic.
     */
    public String name() {
      return getName();
    }

	@Override
	public String toString()
	{
		// Produces e.g. " oid=abc name=Hall A", with a leading space.
		return " oid=" + this.getOid() + " name=" + this.getName();
	}

	public String getChildRelatedRecordsQuery()
	{
		// Both values pass through escapeSqlLiteral before being placed in quotes, e.g. an oid of
		// O'Neil becomes O''Neil inside the literal.
		return String.format(
				"select oid, entity_table_name, entity_record_oid, entity_name, location_oid, map_oid, start_datetime, end_datetime from v_map_locations where location_oid = '%s' and map_oid = '%s'",
				escapeSqlLiteral(getOid()), escapeSqlLiteral(getMapOid()));
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeSqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	public List<ContentValues> getChildRelatedRecords()
	{
		// Runs the query on the shared database helper; each ContentValues holds the selected
		// columns of one v_map_locations row.
		return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(this.getChildRelatedRecordsQuery());
	}

}
