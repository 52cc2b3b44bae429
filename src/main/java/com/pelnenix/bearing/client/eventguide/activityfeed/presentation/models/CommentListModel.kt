/*
 * Loads one page of share comments from a URL with a blocking HTTP call, and keeps that call's
 * paging links and any service error for the caller to read afterwards. fetchComments turns
 * connection failures and some server statuses into exceptions. It stores other error results in
 * hubError and parses the "data" array of a JSON result into ShareComment objects. The "links"
 * object of the last parsed page feeds hasNext and next, so a caller pages by calling
 * fetchComments again with next until hasNext is false.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.android.volley.NoConnectionError
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.TimeoutException

/**
 * Class for fetching comments from the comment API.
 */
class CommentListModel {

    /**
     * Paging links from the most recent response that had a "data" array; a response without
     * "data" leaves the earlier value in place.
     */
    private var links: JSONObject? = null

    /**
     * The preserved HubError from the comment API. This is set after [fetchComments] call.
     */
    var hubError: HubError? = null
        private set

    /**
     * The link to the next page of comments, or null when there is none.
     */
    val next: String?
        get() = if (hasNext()) links?.optString("next") else null

    /**
     * Fetches the comments from [url] and returns them as a list.
     */
    @WorkerThread
    @Throws(CommentServerException::class, NoConnectionError::class)
    fun fetchComments(url: String, model: CommentValuesModel?): ArrayList<ShareComment> {

        // Both checks run before any network call, so a missing feed item object or an empty URL
        // throws without touching the server.
        if (model?.feedItem?.`object` == null) {
            throw CommentServerException()
        }

        if (url.isEmpty()) throw CommentServerException()

        val commentsList = ArrayList<ShareComment>()
        var hubError: HubError? = null

        // waitForResponse blocks the calling thread until the request finishes, which is why this
        // method must run off the main thread.
        val result = CompassHttpClient.getInstance().get(url, null, null as JSONObject?).waitForResponse()

        // Timeouts are reported as NoConnectionError too, so callers handle both as the offline
        // case.
        if (result is ErrorHttpResult && (result.error?.exception is NoConnectionError || result.error?.exception is TimeoutException)) {
            throw NoConnectionError(result.error.exception)
        }

        // Status 404, 500 or 501 throws CommentServerException carrying that code, whatever the
        // body holds; any other status falls through to the result handling below.
        when (result.statusCode) {
            HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_INTERNAL_ERROR,
                HttpURLConnection.HTTP_NOT_IMPLEMENTED -> throw CommentServerException(
                result.statusCode
            )
        }

        when (result) {
            is ErrorHttpResult -> {
                // Any other error result gives an empty list, and the error is kept in hubError
                // for the caller.
                hubError = result.error
            }
            is JsonHttpResult -> {
                // A JSONException partway through the array stops parsing, but comments already
                // added are still returned and links keep their earlier value. For example, if the
                // third of five entries is malformed, two comments come back.
                try {
                    val jsonObject = result.json
                    jsonObject?.let {
                        if (jsonObject.has("data")) {
                            val jsonArray = jsonObject.getJSONArray("data")
                            val length = jsonArray.length()

                            for (i in 0 until length) {
                                val commentObject = jsonArray.getJSONObject(i)
                                val shareComment = ShareComment(commentObject)
                                commentsList.add(shareComment)
                            }

                            links = if (jsonObject.has("links")) {
                                jsonObject.getJSONObject("links")
                            } else {
                                null
                            }
                        }
                    }

                } catch (e: JSONException) {
                    // do nothing
                }
            }
        }

        // The field is written only when the method gets this far. A successful call therefore
        // clears an error left by an earlier call, while a thrown exception leaves the old value
        // in place.
        this.hubError = hubError

        return commentsList
    }

    /**
     * Returns true when links are present and next is not empty.
     */
    fun hasNext(): Boolean {
        // optString gives an empty string when "next" is missing, so an absent key and an empty
        // link both count as no next page.
        return links?.run {
            !TextUtils.isEmpty(optString("next"))
        } ?: false
    }

}
