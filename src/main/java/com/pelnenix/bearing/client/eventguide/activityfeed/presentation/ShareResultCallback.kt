package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * Callback implementation for the result of flagging a ShareComment.
 */
class ShareResultCallback : HttpDispatch.Callback() {

    override fun onComplete(details: HttpRequestDetails,
                            result: JsonHttpResult,
                            showLoader: Boolean) {
        // The comment is rebuilt from the request context, not from the response, so the server's
        // result never changes what is broadcast.
        val shareComment = ShareComment(details.context())
        // toggle the flag locally on the comment taken from the request context
        shareComment.flagIncludesYou = !shareComment.flagIncludesYou
        broadcastShareCommentForFlagResult(shareComment)
    }
}
