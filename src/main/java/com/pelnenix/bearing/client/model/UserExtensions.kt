/*
 * Writes the current user's access token into a WebView cookie for a target URL. A feature flag
 * picks one of two cookie formats.
 */
package com.pelnenix.bearing.client.model

import android.webkit.CookieManager

import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.util.CCLogger

import java.net.URLEncoder
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class UserExtensions {
    companion object {
        private val TAG = UserExtensions::class.simpleName

        @JvmStatic
        fun addAccessTokenToCookies(cookieName: String?, targetUrl: String?) {
            // Either value being null or empty means no cookie is written.
            if (cookieName.isNullOrEmpty() or targetUrl.isNullOrEmpty()) return

            try {
                if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
                    val tokensJson = JSONObject().apply { put("accessToken", User.getInstance().accessToken) }
                    // With the flag on, the JSON is URL-encoded, stored under
                    // "<cookieName>_tokens" and flushed to persistent storage. Otherwise the raw
                    // JSON is keyed by cookieName inside a fixed user_tokens cookie and is not
                    // flushed.
                    val tokensValue = URLEncoder.encode(tokensJson.toString(), Charset.defaultCharset().name())
                    CookieManager.getInstance().setCookie(targetUrl, "${cookieName!!}_tokens=$tokensValue")
                    CookieManager.getInstance().flush()
                }
                else {
                    val json = JSONObject()
                    json.put(cookieName, User.getInstance().accessToken)
                    val value = "user_tokens=$json"
                    CookieManager.getInstance().setCookie(targetUrl, value)
                }
            } catch (exception: JSONException) {
                CCLogger.error(TAG, "onStartup", "Error setting cookie", exception)
            }
        }
    }
}
