package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for relating CompassHub authentication info to an attendee profile for a synced event
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName="users")
public class UserProfile extends SyncObject {
    public static final String TAG = "UserProfile";

    /** event_oid */
    public static final String EVENT_OID_KEY = "event_oid";
    /** authentication access token */
    public static final String ACCESS_TOKEN_KEY = "access_token";
    /** compass hub user_json */
    public static final String USER_JSON_KEY = "user_json";
    /** previous user json */
    public static final String LAST_USER_JSON_KEY = "last_user_json";
    /** events associated with this attendee profile */
    public static final String ASSOCIATED_EVENTS_KEY = "associated_events";
    /** attendee ident */
    public static final String IDENT_KEY = "ident";


    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> result = super.propertyNamesAndTypes();
        result.put(EVENT_OID_KEY, String.class);
        result.put(ACCESS_TOKEN_KEY, String.class);
        result.put(USER_JSON_KEY, String.class);
        result.put(LAST_USER_JSON_KEY, String.class);
        result.put(ASSOCIATED_EVENTS_KEY, String.class);
        result.put(IDENT_KEY, String.class);
        return result;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getEventOid() {
        return getAsString(EVENT_OID_KEY);
    }

    public void setEventOid(String eventOid){
        put(EVENT_OID_KEY, eventOid);
    }

    public String getAccessToken() {
        return getAsString(ACCESS_TOKEN_KEY);
    }

    public void setAccessToken(String accessToken){
        put(ACCESS_TOKEN_KEY, accessToken);
    }

    public String getSimpleAccessToken() {
        // A token that cannot be parsed is logged and gives null, not an exception.
        AccessTokenInfo accessTokenInfo = null;

        try {
            accessTokenInfo = new AccessTokenInfo(getAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSimpleAccessToken", String.format("Error - unable to parse access token. Error message = %s", e.getLocalizedMessage()), e);
        }

        return (accessTokenInfo != null) ? accessTokenInfo.getAccessToken() : null;
    }

    /**
     * @return the raw JSON String
     */
    public String getUserJson() {
        return getAsString(USER_JSON_KEY);
    }

    /**
     * @return  the user json as JSONObject
     */
    public JSONObject getUserInfoJson() {
        String userJSONStr = getUserJson();
        JSONObject resultJSON = null;
        if(userJSONStr != null) {
            try {
                resultJSON = new JSONObject(userJSONStr);
            } catch(JSONException e) {
                CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSONStr, e.getLocalizedMessage()), e);
            }
        }
        return resultJSON;
    }

    public String getUserOid() {
        String result = null;

        JSONObject userJSON = getUserInfoJson();
        if(userJSON != null) {
            JSONObject  extra;
            try {
                extra = userJSON.getJSONObject("extra");
                // Both "extra" and "oid" are required; if either is missing,
                // getJSONObject/getString throws and the method returns null.
                result = (extra != null) ? extra.getString("oid") : null;
            } catch (JSONException e) {
                CCLogger.error(TAG, "getUserOid", String.format("Error - unable to get oid from user json [userJSON = %s]", userJSON));
            }
        }
        return result;
    }

    public void setIdent(String ident) {
        put(IDENT_KEY, ident);
    }

    public String getIdent() {
        return getAsString(IDENT_KEY);
    }

    /**
     * Sets user json
     *
     * Also updates ident (if json contains it).
     * @param userJson
     */
    public void setUserJson(String userJson) {
        // The raw string is stored first, since getUserInfoJson reads it back to derive the ident.
        put(USER_JSON_KEY, userJson);

        JSONObject userJSONObj = getUserInfoJson();
        if(userJSONObj != null) {
            try {
                JSONObject extra = userJSONObj.getJSONObject("extra");
                if (extra != null) {
                    // The ident is updated only when extra.ident exists; otherwise the old ident
                    // is kept and the failure is only logged.
                    setIdent(extra.getString("ident"));
                }
            } catch(JSONException e) {
                CCLogger.error(TAG, "setUserJson", "Could not set ident from " + userJson, e);
            }
        }
    }

    public void setLastUserJson(String userJson) {
        put(LAST_USER_JSON_KEY, userJson);
    }

    /**
     * Sets the comma separated list of event oids that are associated with this user profile.
     *
     * @param eventOidCSV  the comma separated list of event oids associated with this attendee
     */
    public void setAssociatedEvents(String eventOidCSV) {
        put(ASSOCIATED_EVENTS_KEY, eventOidCSV);
    }

    /**
     * Get the user profile for the currently selected event.  If not set, returns null
     *
     * @return   The user profile for the currently selected event
     */
    public static UserProfile getSelectedEventProfile() {
        String selectedEventOid = Event.getSelectedEventOid();
        return getEventProfile(selectedEventOid);
    }

    /**
     * Get the user profile for the specified event.  If not set, returns null
     *
     * @return   The user profile for the specified event
     */
    public static UserProfile getEventProfile(final String eventOid) {
        if(eventOid == null) {
            return null;
        }
        // Only the first matching row is returned, so if several profiles share an event oid the
        // others are never seen.
        return findFirstByCriteria(UserProfile.class, EVENT_OID_KEY + " = ?", eventOid);
    }

    /**
     * @param eventOid   The event oid to check
     * @return  true if the event has a profile, false otherwise, including if eventOid is null
     */
    public static boolean hasProfileForEvent(final String eventOid) {
        UserProfile profile = getEventProfile(eventOid);
        return profile != null;
    }

    /**
     * Deletes the profile for the given event
     *
     * @param eventOid  eventOid to find the profile for, if null, immediately returns
     */
    public static void deleteEventProfile(final String eventOid) {
        UserProfile oldProfile = getEventProfile(eventOid);
        if(oldProfile == null) {
            return;
        }
        long rows = oldProfile.delete();
        // A row count other than 1 is only logged; the caller is not told the delete failed.
        if(rows != 1) {
            CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", oldProfile));
        }
    }
}
