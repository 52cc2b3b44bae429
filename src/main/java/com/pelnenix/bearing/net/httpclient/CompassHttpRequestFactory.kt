/*
 * Builds HTTP requests with a fixed set of default headers, then hands them to a subclass's
 * factory method to create the concrete request. Callers pass either separate fields or an
 * HttpRequestDetails object, and both paths fill the same headers.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import java.util.Locale

abstract class CompassHttpRequestFactory {
    protected abstract fun factory(httpMethod: Int, url: String, headers: MutableMap<String, String>, body: JSONObject?, context: JSONObject?): HttpRequest

    fun createRequest(httpMethod: Int, url: String, body: JSONObject?, context: JSONObject?): HttpRequest {
        val headers = HashMap<String,String>()

        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent())
        headers.put("Udid", WebServiceClientHelper.getInstance().deviceUdid.toString())
        headers.put("Accept", "application/json")
        headers.put("Cache-Control", "no-cache")
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE)

        // Access-Token is sent only when the current user has a non-empty token, so requests
        // without one leave the header out.
        val accessToken = User.getInstance().getAccessToken();
        if (!accessToken.isNullOrEmpty()) {
            headers.put("Access-Token", accessToken)
        }

        // A locale string such as en_US becomes en-US, the hyphenated language-tag form.
        val languageString = Locale.getDefault().toString().replace("_", "-")
        headers.put("Accept-Language", languageString)
        headers.put("Accept-Encoding", "gzip")

        return factory(httpMethod, url, headers, body, context)
    }

    fun createRequest(details: HttpRequestDetails): HttpRequest {
        return createRequest(details.httpMethod(), details.url(), details.body(), details.context());
    }
}
