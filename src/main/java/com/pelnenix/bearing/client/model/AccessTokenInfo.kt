/*
 * Wraps a JSON object of token data and reads and writes its keys directly through typed
 * properties, so the JSON is the only state and toString serialises it back out. Missing keys read
 * as an empty string or 0, and setter failures from put are ignored. Expiry checks compare the
 * current clock against stored millisecond timestamps, treating the access token as expired three
 * minutes early. Equality and hash code delegate to the wrapped JSONObject.
 */
package com.pelnenix.bearing.client.model

import android.text.TextUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

@Instrumented
class AccessTokenInfo {

    private val json: JSONObject

    /**
     * Parses the string first, so malformed text throws JSONException before any instance exists.
     */
    @Throws(JSONException::class)
    constructor(token: String) : this(JSONObject(token))

    constructor(json: JSONObject) {
        this.json = json
    }

    var accessToken: String
        get() = json.optString(ACCESS_TOKEN_NAME)
        set(accessToken) {
            try {
                json.put(ACCESS_TOKEN_NAME, accessToken)
            } catch (e: JSONException) { }
        }

    var accessTokenExpiry: Long
        get() = json.optLong(ACCESS_TOKEN_EXPIRY_NAME)
        set(accessTokenExpiry) {
            try {
                json.put(ACCESS_TOKEN_EXPIRY_NAME, accessTokenExpiry)
            } catch (e: JSONException) { }
        }

    /**
     * Milliseconds from now until three minutes before access expiry; e.g. an expiry of now +
     * 600000 gives 420000, and the value turns negative once inside the threshold.
     */
    val nextRefreshTime : Long
        get() {
            val currentTime = System.currentTimeMillis()

            return accessTokenExpiry - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY - currentTime
        }

    val refreshToken: String
        get() = json.optString(REFRESH_TOKEN_NAME)

    val refreshTokenExpiry: Long
        get() = json.optLong(REFRESH_TOKEN_EXPIRY_NAME)

    val refreshUrl: String
        get() = json.optString(REFRESH_URL_NAME)

    val ident: String
        get() = json.optString(USER_IDENT_NAME)

    var limitedTo: String
        get() = json.optString(LIMITED_TO_NAME)
        set(eventOid) {
            try {
                json.put(LIMITED_TO_NAME, eventOid)
            } catch (e: JSONException) { }
        }

    /**
     * A user counts as event-level whenever limited_to holds any non-empty value.
     */
    val isEventLevelUser: Boolean
        get() = !TextUtils.isEmpty(limitedTo)

    val isRefreshTokenExpired: Boolean
        get() {
            val currentTime = System.currentTimeMillis()

            // A missing expiry reads as 0, so the refresh token then reports expired.
            return currentTime > refreshTokenExpiry
        }

    val isAccessTokenExpired: Boolean
        get() {
            val currentTime = System.currentTimeMillis()

            // Same threshold as nextRefreshTime: once that value drops below zero this returns
            // true.
            return currentTime > accessTokenExpiry - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY
        }

    override fun toString(): String {
        return JSONObjectInstrumentation.toString(json)
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is AccessTokenInfo && json == other.json
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    companion object {

        private const val ACCESS_TOKEN_NAME = "access_token"
        private const val ACCESS_TOKEN_EXPIRY_NAME = "accessTokenExpiry"
        private const val REFRESH_TOKEN_NAME = "refresh_token"
        private const val REFRESH_TOKEN_EXPIRY_NAME = "refreshTokenExpiry"
        private const val REFRESH_URL_NAME = "refreshURL"
        private const val USER_IDENT_NAME = "user_ident"
        private const val LIMITED_TO_NAME = "limited_to"

        /**
         * 180000 ms, subtracted from the stored access expiry in both refresh checks.
         */
        private val THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY = TimeUnit.MINUTES.toMillis(3)

        private val REFRESH_DO_NOT_LOG_THRESHOLD = TimeUnit.MINUTES.toMillis(1)
    }
}
