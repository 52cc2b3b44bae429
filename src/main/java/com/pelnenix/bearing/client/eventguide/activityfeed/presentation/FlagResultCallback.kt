package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * AsyncDispatchCallback implementation for getting the result for flagging a FeedItem.
 */
class FlagResultCallback : AsyncDispatchCallback() {

    /**
     * Written on the background thread and read later in onPostExecuteComplete, so the broadcast
     * sees whatever item the background step found.
     */
    private var item: FeedItem? = null

    /**
     * Sets the flag on the feed item.
     */
    override fun onBackgroundComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        val json = result.json
        val context = details.context()

        val oid = context?.optString("oid")
        // If the request context has no oid, or no stored item matches, item stays null and
        // nothing is saved or broadcast.
        item = FeedItem.findFirstByOid(oid)

        item?.setFlag(json?.getJSONObject("flag"))
        item?.save()
    }

    /**
     * On complete, broadcast the intent for the new feedItem that has been flagged.
     */
    override fun onPostExecuteComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        val item = item
        // Only items that still have an object are broadcast; a stored item without one is saved
        // but not announced.
        if (item != null && item.`object` != null) {
            broadcastFeedItemForFlagResult(item)
        }
    }

    override fun onBackgroundError(details: HttpRequestDetails, errorResult: ErrorHttpResult) {
        // do nothing
    }
}
