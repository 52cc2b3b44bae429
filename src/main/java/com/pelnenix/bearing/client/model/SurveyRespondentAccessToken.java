package com.pelnenix.bearing.client.model;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to manage the Survey Respondent Access Token
 * in Compass Hub ecosystem of Survey Communication
 */
@Instrumented
public class SurveyRespondentAccessToken {
    private static final String TAG = "SurveyRespondentAccessToken";

    /**
     *  function will check whether need to get new access token from Compass Hub or not
     *  for every downloaded event
     */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        // The thread check is made inside the loop, so every downloaded event is handled the same
        // way as its caller's thread; on the main thread each event starts its own background
        // request.
        for (final SyncObject event : Event.getDownloadedEvents()) {
            final boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
            // on the main thread fetch the access token asynchronously,
            // otherwise fetch it synchronously
            if (isUIThread) {
                asyncRequestNewRespondentAccessTokenForEvent(event.getOid());
            }
            else {
                requestNewRepondentAccessTokenForEvent(event.getOid());
            }
        }
    }


    /**
     * function will send request to Compass Hub to get Survey Respondent Access Token
     * - if there is credential, send credential
     * - if no credential, send empty credential
     *
     * @param eventOid oid of Event to get credential for survey
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid) {
        requestNewRepondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * function will send request to Compass Hub to get Survey Respondent Access Token
     * - if user is login successful, send credential
     * - if no credential, send empty credential
     * - when isLoginOrResetUserCall is set and a user oid exists, the request is sent even if an access token is present
     *
     * @param eventOid oid of Event to get credential for survey
     * @param isLoginOrResetUserCall flag to check the call from login/ reset user or not
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid, boolean isLoginOrResetUserCall) {
        final String userOid = getUserOidForEvent(eventOid);

        // A request is sent when no token is stored for this exact (event, user) pair, or on
        // login/reset with a known user oid even if a token already exists; with a null or empty
        // user oid the flag alone never forces a request.
        if ((isLoginOrResetUserCall && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {
            // get survey respondent url
            String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);

            // An empty url ends the call without a request, so no token is stored and the next
            // call will try again.
            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }

            // prepare post body
            JSONObject postParams = new JSONObject();
            // Both values are read from the stored entry for the event whatever user it was saved
            // for, so a token saved for the anonymous user is sent along when a logged-in user
            // asks for one.
            String accessToken = getRespondentAccessTokenForEvent(eventOid);
            String respondentId = getRespondentIdForEvent(eventOid);

            try {
                if (!TextUtils.isEmpty(userOid)) {
                    postParams.put("user_oid", userOid);
                }

                if (!TextUtils.isEmpty(respondentId)) {
                    postParams.put("respondent_id", respondentId);
                }

                if (!TextUtils.isEmpty(accessToken)) {
                    postParams.put("survey_token", accessToken);
                }
            } catch (final JSONException e) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }

            // send request
            CompassHttpResult result;

            // PUT is used only when both a user oid and a stored token exist; every other case,
            // including an anonymous user with a token, is sent as POST.
            if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(accessToken)) {
                // This blocks the calling thread until the response arrives, which is why it is
                // reached only off the main thread.
                result = CompassHttpClient.getInstance().synchronousPut(url, postParams);
            }
            else {
                result = CompassHttpClient.getInstance().synchronousPost(url, postParams);
            }

            // check error
            HubError error = result.getError();
            if (error != null) {
                CCLogger.error(TAG, "updateSurveys for event", error.getHubErrorMessage());
                return;
            }

            // check result
            Result result1 = result.getResult();
            Object resultObject = (result1 != null) ? result1.getObject() : null;
            // Only a JSONObject result is read; any other result type is ignored with no log and
            // nothing saved.
            if (resultObject != null && resultObject instanceof JSONObject) {
                // respond with Success
                JSONObject resJsonObj = (JSONObject) resultObject;
                String newAccessToken = parseAccessTokenFromJSON(resJsonObj);
                String newRespondentId = parseRespondentIdFromJSON(resJsonObj);
                // The entry is saved only when the response holds a non-empty token; a missing
                // respondent_id is stored as an empty string.
                if (!TextUtils.isEmpty(newAccessToken)) {
                    // save to local DB
                    saveRespondentForEvent(eventOid,
                            (userOid == null ? "" : userOid),
                            newRespondentId,
                            newAccessToken);
                }
            }
        }
    }

    /**
     * function will check the access token is present or not
     *
     * @param userOid  userOid to check the access token exists for anonymous user or logged-in user
     * @param eventOid eventOid to check
     * @return FALSE means no access token present in local DB for the combination of (event, userOid)
     * TRUE means access token present in local DB for the combination of (event, userOid)
     */
    public static boolean isAccessTokenPresent(String userOid, String eventOid) {

        boolean isAccessTokenPresent = false;

        // A null user oid is compared as "", which is how the anonymous user is stored by
        // saveRespondentForEvent.
        String anonymousUserOid = userOid != null ? userOid : "";

        // check Database for event
        JSONObject respondent = getAllRespondents();
        if (respondent != null) {
            JSONObject object = respondent.optJSONObject(eventOid);
            if (object != null) {
                String userOidWrittenInPreferences = object.optString(
                        "user_oid");
                // Only the user oid is compared, so a stored entry with an empty survey_token
                // still counts as present.
                isAccessTokenPresent = anonymousUserOid.equals(userOidWrittenInPreferences);
            }
        }

        return isAccessTokenPresent;
    }


    /**
     * function will send request to Compass Hub to get Survey Respondent Access Token in background thread
     * - if there is credential, send credential
     * - if no credential, send empty credential
     *
     * @param eventOid oid of Event to get credential for survey
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(String eventOid) {
        asyncRequestNewRespondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * function will send request to Compass Hub to get Survey Respondent Access Token in background thread
     * - if user is login success, send credential
     * - if no credential, send empty credential
     * - when isLoginOrResetUserCall is set and a user oid exists, the request is sent even if an access token is present
     *
     * @param eventOid oid of Event to get credential for survey
     * @param isLoginOrResetUserCall flag to check the call from login/ reset user or not
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(String eventOid, boolean isLoginOrResetUserCall) {
        final String userOid = getUserOidForEvent(eventOid);

        if ((isLoginOrResetUserCall && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {

            // get survey respondent url
            final String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);

            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }

            // prepare post body
            JSONObject postParams = new JSONObject();
            String accessToken = getRespondentAccessTokenForEvent(eventOid);
            String respondentId = getRespondentIdForEvent(eventOid);

            try {
                if (!TextUtils.isEmpty(userOid)) {
                    postParams.put("user_oid", userOid);
                }

                if (!TextUtils.isEmpty(respondentId)) {
                    postParams.put("respondent_id", respondentId);
                }

                if (!TextUtils.isEmpty(accessToken)) {
                    postParams.put("survey_token", accessToken);
                }
            } catch (final JSONException e) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }

            // prepare callback
            HttpClientResultCallback callback = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int httpStatusCode, HttpHeaders httpHeaders, Object resultObject) {
                    // check resultObject
                    if (resultObject instanceof String) {
                        try {
                            JSONObject resJsonObj = new JSONObject(resultObject.toString());
                            String newAccessToken = parseAccessTokenFromJSON(resJsonObj);
                            String newRespondentId = parseRespondentIdFromJSON(resJsonObj);
                            if (!TextUtils.isEmpty(newAccessToken)) {
                                // save to local DB
                                saveRespondentForEvent(eventOid,
                                        (userOid == null ? "" : userOid),
                                        newRespondentId,
                                        newAccessToken);
                            }
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    if (error != null) {
                        CCLogger.error(TAG, "updateSurveys for event", error.getHubErrorMessage());
                    }
                }
            };

            // send request
            if (!TextUtils.isEmpty(userOid) && !TextUtils.isEmpty(accessToken)) {
                CompassHttpClient.getInstance().put(url, postParams, callback);
            }
            else {
                CompassHttpClient.getInstance().post(url, postParams, callback);
            }
        }
    }

    /**
     * function to get userOid based on eventOid from local DB
     *
     * @param eventOid ID of Event to get the user oid for
     * @return userOid relevant to given eventOid, null if cannot find
     */
    @Nullable
    public static String getUserOidForEvent(@NonNull final String eventOid) {
        String userOid = null;

        // get userOid for Default User
        if (User.getInstance().isAuthenticatedAsAppUser()) {
            userOid = User.getInstance().getOid();

        }
        else {
            // get userOid for Non-default user
            UserProfile userProfile = UserProfile.getEventProfile(eventOid);

            if (userProfile != null) {
                userOid = userProfile.getUserOid();
            }
        }

        return userOid;
    }

    /**
     * function to save both respondentOid and surveyrespondentToken
     *
     * @param eventOid  eventOid to check
     * @param userOid   queried user oid
     * @param respondentOid respondent will be saved
     * @param sourceAccessToken access token will be saved
     */
    public static void saveRespondentForEvent(@NonNull String eventOid,
                                                 @NonNull String userOid,
                                                 @NonNull String respondentOid,
                                                 @NonNull String sourceAccessToken) {

        boolean isSelectEvent = false;
        JSONObject respondents = getAllRespondents();

        try {
            JSONObject newRespondent = new JSONObject();
            newRespondent.put("survey_token", sourceAccessToken);
            newRespondent.put("user_oid", userOid);
            newRespondent.put("respondent_id", respondentOid);

            if (respondents == null) {
                respondents = new JSONObject();
                isSelectEvent = true;
            }
            else {
                JSONObject oldRespondent = respondents.optJSONObject(eventOid);

                // Saving an identical entry returns early, so nothing is written and the polling
                // SDK is not restarted.
                if (oldRespondent != null && JSONHelper.jsonEquals(oldRespondent, newRespondent)) {
                    return;
                }

                // The polling SDK is restarted only for a new entry or a changed token; a change
                // to user oid or respondent id alone just overwrites the record.
                if (oldRespondent == null ||
                        !oldRespondent.optString("survey_token", "")
                                .equals(sourceAccessToken)) {
                    isSelectEvent = true;
                }
            }

            // save or overwrite access token by key = eventOid
            respondents.put(eventOid, newRespondent);

            // update preference for "respondent_access_tokens"
            SettingsHelper.saveAppSettingValueForName(
                    JSONObjectInstrumentation.toString(respondents),
                    "respondent_access_tokens");
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "fail to save access token for event with eventOid = " + eventOid);
        }

        // re-init to polling SDK
        final String selectedEventOid = Event.getSelectedEventOid();
        // Only the currently selected event restarts the polling SDK; other events just store
        // their token.
        if (isSelectEvent && (selectedEventOid != null && selectedEventOid.equals(eventOid))) {
            SurveyPollingInitializer.getInstance().forceInitializePollingSDK(eventOid);
        }
    }

    /**
     * @param json JSON object that Compass Hub Responded
     * @return AccessToken String, empty-string if cannot found
     */
    @NonNull
    public static String parseAccessTokenFromJSON(JSONObject json) {
        String accessToken = "";

        if (json != null) {
            accessToken = json.optString("survey_token");
        }

        return accessToken;
    }

    /**
     * @param json JSON object that Compass Hub Responded
     * @return RespondentId String, empty-string if cannot found
     */
    @NonNull
    public static String parseRespondentIdFromJSON(JSONObject json) {
        String respondentId = "";

        if (json != null) {
            respondentId = json.optString("respondent_id");
        }

        return respondentId;
    }

    /**
     * @param eventOid ID of Event to get access token for
     * @return AccessToken String, null if cannot find
     */
    public static String getRespondentAccessTokenForEvent(String eventOid) {

        String accessToken = null;

        // check saved settings
        JSONObject respondents = getAllRespondents();
        if (respondents != null) {
            JSONObject object = respondents.optJSONObject(eventOid);
            if (object != null) {
                // optString yields "" rather than null when the key is absent, so null means only
                // that no entry exists for the event.
                accessToken = object.optString("survey_token");
            }
        }

        return accessToken;
    }



    /**
     * @param eventOid ID of Event to get respondentId for
     * @return respondentId String, null if cannot find
     */
    public static String getRespondentIdForEvent(String eventOid) {

        String respondentId = null;

        // check saved settings
        JSONObject respondents = getAllRespondents();
        if (respondents != null) {
            JSONObject object = respondents.optJSONObject(eventOid);
            if (object != null) {
                respondentId = object.optString("respondent_id");
            }
        }

        return respondentId;
    }


    /**
     * @return All Respondents saved in Local Database
     * null when there is no Respondent saved in local DB
     */
    public static JSONObject getAllRespondents() {

        JSONObject allRespondents = null;

        // get all respondents for Survey from Database
        Object respondent = SettingsHelper.settingJSONForName("respondent_access_tokens", DBContext.DBContextType.APP);

        // A stored setting that is not a JSON object is treated as if nothing were saved.
        if (respondent != null && respondent instanceof JSONObject) {
            allRespondents = (JSONObject) respondent;
        }

        return allRespondents;
    }

    /**
     * Remove access token that belong to specific event oid
     *
     * @param eventOid oid of event
     */
    public static void clearRespondentForEvent(String eventOid) {

        // get all respondents for Survey from Database
        JSONObject allRespondents = getAllRespondents();
        if (allRespondents == null || TextUtils.isEmpty(eventOid)) {
            return;
        }

        // remove AccessToken from Local Database
        try {
            // Putting null removes the key from a JSONObject, so the event's entry is deleted
            // rather than kept with a null value.
            allRespondents.put(eventOid, null);
            SettingsHelper.saveAppSettingValueForName(
                    JSONObjectInstrumentation.toString(allRespondents),
                    "respondent_access_tokens");
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "fail to clear access token for event with eventOid = " + eventOid);
        }
    }

    /**
     * function to clear the respondent saved for the event unless it belongs to the anonymous user,
     * stop the polling SDK and request a new access token as anonymous user
     *
     * @param eventOid oid of event
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {

        // An entry already stored for the anonymous user ("") is kept and nothing else happens,
        // including no SDK stop and no request.
        if (!isAccessTokenPresent("", eventOid)) {

            clearRespondentForEvent(eventOid);

            // force to stop session when there is no access token
            SurveyPollingInitializer.getInstance().stopPollingSDK();

            // get current thread
            final boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();

            // on the main thread fetch the access token asynchronously,
            // otherwise fetch it synchronously
            if (isUIThread) {
                asyncRequestNewRespondentAccessTokenForEvent(eventOid);
            }
            else {
                requestNewRepondentAccessTokenForEvent(eventOid);
            }
        }
    }
}
