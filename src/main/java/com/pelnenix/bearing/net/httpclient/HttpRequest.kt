/*
 * Turns an HTTP request into a Flow that, when collected, waits for the response and emits its
 * JSON, if any.
 */
package com.pelnenix.bearing.net.httpclient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

fun HttpRequest.asFlow(): Flow<JSONObject> {
    val requestException = HttpRequestException(this)
    return flow {
        val response = waitForResponse()
        when (response) {
            is JsonHttpResult -> {
                // A null JSON body or any other result type ends the flow with no items.
                response.json?.let { json -> emit(json) }
            }
            is ErrorHttpResult -> {
                requestException.initCause(response.error?.exception)
                throw requestException
            }
            else -> {}
        }
    }
}
