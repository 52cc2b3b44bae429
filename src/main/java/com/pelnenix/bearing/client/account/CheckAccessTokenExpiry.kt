package com.pelnenix.bearing.client.account

import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.plus
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Application wide singleton that keeps tabs on how close we are to expiring our refresh token or access token. When the access
 * token expires, it is renewed. If the refresh token expires we will redirect the user to login.
 */
object CheckAccessTokenExpiry :
        CoroutineScope by (CoroutineScope(Dispatchers.IO) + SupervisorJob() + CoroutineName("CheckAccessTokenExpiry")) {

    private var job: Job? = null
    private var isSuspending = false

    /**
     * Refreshes the access token for the event.  If refresh token has also expired, a re-login is performed instead.
     */
    @JvmStatic
    fun checkWhileOnline() {
        // Cancelling first keeps at most one check loop running, since each pass re-enters this
        // method and would otherwise stack timers.
        job?.cancel()
        Event.getSelectedEvent()?.let { selectedEvent ->
            val eventOid = selectedEvent.getOid()
            val privateEvent = selectedEvent.isLoginRequired
            // Bails out before launching when suspended, offline, unauthenticated or without an
            // event oid, so no job is left after the cancel above.
            if (!shouldCheckExpiry(eventOid))
                return

            job = launch {
                // With no stored token info there is nothing to refresh and the loop simply ends.
                val accessTokenInfo = User.getInstance().accessTokenInfo ?: return@launch

                if (accessTokenInfo.isRefreshTokenExpired) {
                    AuthenticationHelper().logOutOfEvent(eventOid)

                    eventOid?.let {
                        AuthenticationHelper.redirectToLoginPage(eventOid, null, privateEvent)
                    }
                } else if (!accessTokenInfo.isAccessTokenExpired) {
                    //access token is not expired try again later when it will be
                    delay(accessTokenInfo.nextRefreshTime)
                    // Re-entry cancels this same job, but the call runs to completion before the
                    // coroutine reaches its next suspension point.
                    checkWhileOnline()
                } else {
                    val response =
                            CompassHttpClient.getInstance().post(accessTokenInfo.refreshUrl, null as JSONObject?, null as JSONObject?).run {
                                // The refresh token travels as a header, not in the body; both
                                // JSON arguments are null.
                                headers()?.put("Refresh-Token", accessTokenInfo.refreshToken)
                                setHighPriority()
                                waitForResponse()
                            }

                    // Only a 201 carrying JSON counts as a renewal; any other status except 401
                    // ends the loop without retrying.
                    if (response.statusCode == 201 && response is JsonHttpResult) {
                        response.json?.let { responseJson ->
                            if (!eventOid.isNullOrEmpty()) {
                                accessTokenInfo.accessToken = responseJson.optString("accessToken")
                                accessTokenInfo.accessTokenExpiry =
                                        responseJson.optLong("accessTokenExpiry")
                                User.getInstance().saveAccessTokenFromSecureLogin(accessTokenInfo, eventOid)
                                delay(accessTokenInfo.nextRefreshTime)
                                checkWhileOnline()
                            }
                        }
                    } else if (response.statusCode == 401) {
                        // A 401 means the refresh token was rejected, so this is treated like an
                        // expired refresh token.
                        AuthenticationHelper().logOutOfEvent(eventOid)

                        eventOid?.let {
                            AuthenticationHelper.redirectToLoginPage(eventOid, null, privateEvent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Suspends expiry checks until [resume] is called.
     */
    @JvmStatic
    fun suspend() {
        isSuspending = true
    }

    /**
     * Re-enables expiry checks.
     */
    @JvmStatic
    fun resume() {
        isSuspending = false
    }

    /**
     * Evaluate whether we should refresh our access token
     */
    fun shouldCheckExpiry(eventOid: String?): Boolean {
        // All five conditions must hold; the feature flag is checked first.
        return ApplicationSettings.isFeatureEnabled("secure_login_flow") && !isSuspending && NetworkAvailabilityCheck.isOnline() &&
                AuthenticationHelper.isAuthenticated() && !eventOid.isNullOrEmpty()
    }
}
