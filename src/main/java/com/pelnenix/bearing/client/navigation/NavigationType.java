/*
 * Sorts a navigation URL into one kind of target (dialer, web page, PDF, map or image-map detail,
 * survey, activity, fragment, email) so callers can choose how to open it. typeForUrl runs the
 * predicates in a fixed order and returns the first match, or INVALID. The image-map check also
 * writes the matched Location into the static IntentBuilder.location for later intent building.
 * The public helpers test scheme, click URLs and matching authorities on their own.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public enum NavigationType
{
	ACTIVITY,
	FRAGMENT,
	MAP_DETAIL,
    IMAGE_MAP_DETAIL,
	WEB,
	TEL,
	PDF,
	EMAIL,
    SURVEY,
	CLICK, 
	INVALID; 
	
	
	/**
	 * Categorizes important types of navigation.
	 * 
	 * @return returns one of several NavigationType enums, or INVALID if the url matches none of them
	 */
	@NonNull
	public static NavigationType typeForUrl(@NonNull String url) {
		
		//order here matters
		if (isDialer(url)) {
			// tel: is checked first.
			return TEL;
		} else if (isWebUrl(url)) {
			// A PDF link is also an http(s) URL, so it must be tested before falling back to WEB.
			if (isPDF(url)) {
				return PDF;
			} else {
				return WEB;
			}
		} else if (isNXUrl(url)) {
            // Checked before the plain map check; it also clears or sets IntentBuilder.location,
            // but only for NX URLs, since other URLs never reach this call.
            if (isImageMapDetailUrl(url)) {
                return IMAGE_MAP_DETAIL;
            } else if (isMapDetailUrl(url)) {
				return MAP_DETAIL;
            } else if (isSurveyUrl(url)) {
                return SURVEY;
			} else if (UrlMap.getInstance().isController(url)){
                return ACTIVITY;
            } else if (UrlMap.getInstance().isFragment(url)){
				return FRAGMENT;
			}
		}
		
		// Reached by every URL that matched nothing above, including NX URLs of no known kind.
		if (isEmail(url))
		{
			return EMAIL;
		}

        return INVALID;
	}

    private static boolean isImageMapDetailUrl(@NonNull String url) {
        // Cleared on every call so a location from an earlier URL is not left behind; it is set
        // only on a true result.
        IntentBuilder.location = null;
        if (url.startsWith("nx://detail")) {
            Uri uri = Uri.parse(url);

            final String tableName = uri.getQueryParameter("tableName");
            final String oid = uri.getQueryParameter("oid");

            if (tableName != null && tableName.equals("locations")) {
                final Location location = SyncObject.findFirstByOid(Location.class, oid);
                if (location != null) {
                    final Map map = SyncObject.findFirstByOid(Map.class, location.getMapOid());
                    // The map type is compared case-insensitively with the IMAGE constant's name.
                    if (map != null && Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType())) {
                        IntentBuilder.location = location;
                        return true;
                    }
                }
            }
        }
        return false;
    }

	private static boolean isMapDetailUrl(@NonNull String url) {
		if (isNXUrl(url)) {
			if (url.startsWith("nx://detail")) {
				Uri uri = Uri.parse(url);

				String tableName = uri.getQueryParameter("tableName");
				
				if (tableName != null) {
					if (tableName.equals("maps")) {
						return true;
					}
				}
			}
		}
		return false;
	}

    private static boolean isSurveyUrl(String url) {
        if (isNXUrl(url)) {
            if (url.startsWith("nx://detail")) {
                Uri uri = Uri.parse(url);

                String tableName = uri.getQueryParameter("tableName");

                if (tableName != null) {
                    if (tableName.equals("surveys")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	private static boolean isPDF (String url) {
		return isWebUrl(url) && (url.endsWith(".pdf") || url.contains(".pdf?"));
	}
	
	private static boolean isDialer(String url) {
		return url.startsWith("tel:");
	}
	
	public static boolean isWebUrl(String url) {
		
		if (TextUtils.isEmpty(url)) {
			return false;
		} else if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			return true;
		}
		
		return false;
	}
	
	private static boolean isEmail(String url) {
		return url.startsWith("mailto:");
	}

	public static boolean isNXUrl(String url) {
		return url.matches("nx.*:.*");
	}

	public static boolean isClickUrl(String url) {
		return !TextUtils.isEmpty(url) && isNXUrl(url) && url.startsWith("nx://click");
	}

	public static boolean isSameAuthorityUrl(@NonNull String inputUrl, @NonNull String expectedUrl) {

		if (!isNXUrl(inputUrl)) {
			return false;
		}

		Uri inputUri = Uri.parse(inputUrl);
		return inputUri.getAuthority() != null && inputUri.getAuthority().equals(Uri.parse(expectedUrl).getAuthority());
	}
}
