/*
 * Relays a share request's outcome to a new SocialPostCallback, telling it whether the shared item
 * was a photo. Each handler reports only when its third argument is false.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * Callback for share requests sent by SharesHubHandler through [HttpDispatch]
 */
class SharesHubHandlerCallback : HttpDispatch.Callback() {

    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult,
                            final: Boolean) {
        if (!final) {
            // hadPhoto is the flag that add stored in the request context; a null context counts
            // as no photo.
            val hadPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            // An empty HttpHeaders is passed rather than the response's headers.
            SocialPostCallback(hadPhoto)
                .didFinishRequest(result.statusCode, HttpHeaders(), result)
        }
    }

    override fun onError(details: HttpRequestDetails, result: ErrorHttpResult,
                         final: Boolean) {
        if (!final) {
            val hadPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            SocialPostCallback(hadPhoto)
                .didFinishWithError(result.error)
        }
    }
}
