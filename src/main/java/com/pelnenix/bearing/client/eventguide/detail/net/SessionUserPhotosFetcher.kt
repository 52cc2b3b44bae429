/*
 * Fetches the user-submitted photos for one session from the gallery endpoint and reports the
 * outcome as local broadcasts. fetchPhotosFor launches a coroutine that checks the oid, builds the
 * URL with getUrlForOid and blocks on the HTTP response. A JSON result goes to parsePhotos, which
 * turns each entry into an Asset through jsonToAsset and broadcasts the whole list. An error
 * result, a blank oid or a parse failure broadcasts a message instead.
 */
package com.pelnenix.bearing.client.eventguide.detail.net

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONException
import org.json.JSONObject

/**
 * Every fetch runs on the IO dispatcher under one Job. Callers learn the outcome only through the
 * "com.pelnenix.fetchPhotosFinished" / "com.pelnenix.fetchPhotosFailed" local broadcasts, never
 * through a return value.
 */
class SessionUserPhotosFetcher : CoroutineScope by CoroutineScope(Dispatchers.getIO()) + Job() + CoroutineName(TAG) {

    /**
     * A null, empty or whitespace-only oid sends the failure broadcast and makes no request. The
     * returned Job is a child of this object's Job, so the caller can join or cancel it.
     */
    fun fetchPhotosFor(sessionOid : String?) : Job = launch {
        if (sessionOid.isNullOrBlank()) {
            notifyOfError("Failed to fetch photos - invalid session oid")
            return@launch
        }

        // The blocking waitForResponse runs inside the coroutine on the IO dispatcher, not on the
        // caller's thread.
        val result = CompassHttpClient.getInstance()
            .get(getUrlForOid(sessionOid), null, null)
            .waitForResponse()

        // Only these two result types are handled. A JSON result whose json is null, or any other
        // result type, sends no broadcast.
        when (result) {
            is JsonHttpResult -> result.json?.let {
                parsePhotos(it)
            }
            is ErrorHttpResult -> {
                // Falls back to the generic text when the error object or its hub message is null.
                val error = result.error?.hubErrorMessage ?: "Unexpected Error"
                CCLogger.error(TAG, "fetchPhotosFor", "Failed to fetch photos, hubError : $error")
                notifyOfError(error)
            }
        }
    }

    private fun notifyOfSuccess(assets: ArrayList<Asset>) {
        val callbackIntent = Intent()
        callbackIntent.action = "com.pelnenix.fetchPhotosFinished"
        callbackIntent.putParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets", assets)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(callbackIntent)
    }

    private fun notifyOfError(message: String) {
        val callbackIntent = Intent()
        callbackIntent.action = "com.pelnenix.fetchPhotosFailed"
        callbackIntent.putExtra("com.pelnenix.fetchPhotosError", message)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(callbackIntent)
    }

    /**
     * The "photos" key and every field read by jsonToAsset are required. One missing or mistyped
     * value in any entry throws JSONException, which drops the whole list and sends one failure
     * broadcast carrying the full response text.
     */
    private fun parsePhotos(json: JSONObject) {
        try {
            val photoArray = json.getJSONArray("photos")
            val parsedAssets = ArrayList<Asset>(photoArray.length())
            for (photoIndex in 0 until photoArray.length()) {
                val photoJson = photoArray.getJSONObject(photoIndex)
                parsedAssets.add(jsonToAsset(photoJson))
            }
            notifyOfSuccess(parsedAssets)
        } catch (ex: JSONException) {
            val notifyString = "Unable to parse photos for result = $json"
            CCLogger.error(TAG, "parsePhotos", notifyString, ex)
            notifyOfError(notifyString)
        }
    }

    /**
     * The session oid becomes the last path segment of the gallery URL.
     */
    private fun getUrlForOid(oid : String) : String {
        val urlBuilder = CompassUriBuilder(UrlType.V3_GALLERY_URL)
        urlBuilder.appendPath(oid)
        return urlBuilder.build().toString()
    }

    /**
     * Each string field is read with getString, so a missing key throws into parsePhotos's catch.
     * The asset type is always fixed to IMAGE_USER, whatever the JSON holds.
     */
    private fun jsonToAsset(json : JSONObject) : Asset {
        return Asset().apply {
            oid = json.getString("oid")
            assetType = "IMAGE_USER"
            assetUrl = json.getString("asset_url")
            assetPath = json.getString("asset_path")
            thumbnailUrl = json.getString("asset_thumb_url")
            thumbnailPath = json.getString("asset_thumb_path")
            caption = json.getString("caption")
            entityRecordOid = json.getString("entity_oid")
            entityTableName = json.getString("entity_type")
            createdAt = DateUtility.stringToDate(json.getString("created_at"))
            updatedAt = DateUtility.stringToDate(json.getString("updated_at"))
        }
    }

    companion object {
        private const val TAG = "SessionUserPhotosFetcher"
    }
}
