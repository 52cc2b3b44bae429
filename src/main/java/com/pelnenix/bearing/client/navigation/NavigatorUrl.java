package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

/**
 * Helper class which builds and parses the application's navigation URLs.
 */
public class NavigatorUrl {

	private static final String TAG = "NavigatorUrl";

	/**
	 * Building block of the URL to access a detail view that pulls contents from the data APIs
	 * @param tableName
	 * @param oid
	 * @return URL as parsable String, or an empty String if a parameter is empty or no matching object exists
	 */
	@NonNull
	public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
		// Returns "" rather than null, matching @NonNull; callers test for emptiness.
		if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
			return "";
		}
		
		Class clazz = new EntityMetadata().getModelClassForTableName(tableName);
		// A URL is built only if the row exists locally, so links are never made to unsynced
		// objects.
		if (clazz != null && SyncObject.findFirstByOid(clazz, oid) != null) {
			CompassUriBuilder uriBuilder = new CompassUriBuilder();
			uriBuilder._encodedPath("nx://detail");
			uriBuilder.appendQueryParameter("tableName", tableName);
			uriBuilder.appendQueryParameter("oid", oid);

			return uriBuilder.toString();
		} else {
			return "";
		}
	}

	/**
	 * Building block of the URL which follows the pattern nx://detail?tableName=maps&oid='mapOid'&locationOids='locationOids'
	 *
	 * @param mapOid - for single marker navigation you can set the map oid to null
	 * @param locationOids - for multiple marker navigation you must have at least one location Oid
	 *
	 * @return URL as parsable String or null if you get a null parameter or the data object cannot be found for the
	 * specified oids.
	 */
	public static String detailMapUrlWithMapOidAndLocationOids(@Nullable String mapOid, String... locationOids) {

		// one of these must have an entry
		if (locationOids == null && mapOid == null) {
			return null;
		}

		StringBuilder oidBuilder = new StringBuilder();
		if (locationOids != null) {
			// Unknown location oids are silently dropped; the comma is added only between kept
			// oids, e.g. "a,c" when "b" is missing.
			for (String oid : locationOids) {
				Location location = SyncObject.findFirstByOid(Location.class, oid);
				if(location != null) {
					if (oidBuilder.length() > 0) {
						oidBuilder.append(",");
					}
					oidBuilder.append(oid);
				}
			}
		}

		// Every location oid was unknown and no map was given, so there is nothing to show.
		if (oidBuilder.length() == 0 && mapOid == null) {
			return null;
		}

		if(mapOid != null) {
			Map map = SyncObject.findFirstByOid(Map.class, mapOid);
			if(map == null) {
				return null;
			}
		}

		Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
		uriBuilder.appendQueryParameter("tableName", "maps");

		if(mapOid != null) {
			uriBuilder.appendQueryParameter("oid", mapOid);
		}

		// Always appended, even when empty, so the URL always carries a locationOids key.
		uriBuilder.appendQueryParameter("locationOids", oidBuilder.toString());

		return uriBuilder.toString();
	}

	/**
	 * Parse the query parameters from the given URL into a Hashtable.  If the URL is empty, returns an empty Hashtable.  Doesn't remove NX://* stuff if it's there
	 * @param url - url as string
	 * @return a Hashtable filled with the query info that's in the url
	 */
	@NonNull
	public static Hashtable<String, String> parseQueryParameters(String url) {
		Hashtable<String, String> queryParams = new Hashtable<String, String>();
		if (TextUtils.isEmpty(url)) {
			return queryParams;
		}
		Uri uri = Uri.parse(url.trim());
		Set<String> keys = uri.getQueryParameterNames();
		for (String key: keys) {
			String value;
			// The custom list host gets a looser sanitizer that keeps quotes. Every other host is
			// limited to URL characters and spaces.
			if (Objects.equals(uri.getHost(), ApplicationDelegate.getContext().getString(R.string.cc_data_host_custom_list))) {
				// For custom list, allow user to use quotes in data API custom list query except <script> html string
				value = UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal().sanitize(uri.getQueryParameter(key));
			} else {
				value = UrlQuerySanitizer.getUrlAndSpaceLegal().sanitize(uri.getQueryParameter(key));
			}
			// Values that sanitize to empty are dropped and logged as errors rather than stored;
			// Hashtable rejects null values anyway.
			if (!TextUtils.isEmpty(value)) {
				queryParams.put(key, value);
			} else {
				String emptyValueWarning = String.format("Unable to use value from query param to navigate for key %s and value %s", key, uri.getQueryParameter(key));
				CCLogger.error(TAG, "parseQueryParameters", emptyValueWarning, new Exception(emptyValueWarning)); 
			}
		}
		
		return queryParams;
	}
	
	/**
	 * Substitute any client controlled navigation
	 * @return the unmodified url or a new url which should go through the UrlMap process
	 */
	public static String interceptScheduleRelatedUrl(@NonNull String url) {
		if (NavigationType.isSameAuthorityUrl(url, "nx://mySchedule")) {
			//go to schedule screen and switch to tab 
			return Uri.parse(url).buildUpon()
					.authority("activities")
					.appendQueryParameter("tab", String.valueOf(R.id.my_schedule_tab))
					.toString();
		} else {
			return url;
		}
	}

	/**
	 * Removes the given param from the query string of a URL. The value match stops at the next '&', so
	 * other params are kept.
	 *
	 * @param url the full url with the params
	 * @param param the param we want to strip
	 * @return the url without the param
	 */
	public static String strip(String url, String param) {
		// "[^&]*" stops at the next '&', so only the param itself is removed. For example,
		// "a?context=1&b=2&c=3" becomes "a?b=2&c=3".
		url = url.replaceAll("\\?" + param + "=[^&]*&", "?");
		// Runs after the '&' case, so it only removes a param left at the end of the query.
		url = url.replaceAll("\\?" + param + "=.*", "");
		url = url.replaceAll("&" + param + "=[^&]*&", "&");
		url = url.replaceAll("&" + param + "=.*", "");

		return url;
	}
}
