/*
 * Fetches the event theme JSON from the server in a blocking call and compares its colors and
 * images with the stored theme. A color difference saves the new theme and sends a themeUpdated
 * broadcast at once. Image differences become a flow of per-image download flows, which are
 * merged, collected concurrently and written to disk. When colors are unchanged, the theme is
 * saved and broadcast only after every download succeeds and at least one image changed. The
 * shared interrupt flag is polled before syncing and after each image, and interrupting cancels
 * the launched job.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync

import android.content.Intent
import android.os.Messenger
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.BucketUtil
import com.pelnenix.bearing.client.util.resource.ResourceProxy
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import com.pelnenix.util.CCLogger
import com.pelnenix.util.JSONHelper
import com.pelnenix.util.coroutines.Dispatchers
import com.newrelic.agent.android.instrumentation.Instrumented
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.sequences.asSequence
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import org.json.JSONException
import org.json.JSONObject

/**
 * Sync task that is also its own coroutine scope, so image downloads run in coroutines launched
 * from updateThemes.
 */
@Instrumented
@ExperimentalCoroutinesApi
@FlowPreview
class ThemeSync(private val interrupt: AtomicBoolean) : ISyncTask, CoroutineScope {

    /**
     * Set only by updateThemes and cleared by interrupt. While it is null, interrupt throws
     * InterruptedException rather than cancelling anything.
     */
    private var job: Job? = null
    /**
     * Outcome of compare for one key, used for both color and image entries.
     */
    enum class ThemeComparisonResult {
        NO_CHANGE,
        NEW_IMAGE,
        IMAGE_CHANGED,
        IMAGE_REMOVED
    }
    /**
     * Built anew on every read, with the Default dispatcher and no Job, so each launch starts a
     * coroutine with no parent.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + CoroutineName(TAG)
    /**
     * Count of image keys that differed in the current run. It is reset when compareAndUpdate is
     * called and incremented as its flow is collected.
     */
    private var changes = 0
    /**
     * Set by any download that returns no data. A set flag stops the completion handler from
     * saving the theme.
     */
    private val downloadFailed = AtomicBoolean(false)

    @Throws(InterruptedException::class)
    override fun sync(messenger: Messenger?) {
        // If the flag is already set before any job exists, interrupt throws InterruptedException
        // and the sync stops here.
        checkInterrupt()
        getThemeFromServer(messenger)
    }

    @Throws(InterruptedException::class)
    override fun sync() {
        sync(null)
    }

    override fun interrupt() {
        job?.cancel("interrupted ThemeSync") ?: throw InterruptedException()
        job = null
    }

    fun checkInterrupt() {
        if (interrupt.get()) {
            interrupt()
        }
    }

    @Throws(InterruptedException::class)
    private fun getThemeFromServer(messenger: Messenger?) {
        // An empty URI ends the task with only the done message.
        val uri: String = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME).toString()
        if (TextUtils.isEmpty(uri)) {
            SyncTaskHelper.sendDoneMessage(this, messenger)
            return
        }

        // we have a uri. do a synchronous call.
        val result: HttpResult = CompassHttpClient.getInstance().get(uri, null, null).waitForResponse()
        // Any result other than JSON leaves the stored theme untouched, but the done message is
        // still sent.
        if (result is JsonHttpResult) {
            updateThemes((result as JsonHttpResult).json)
        }
        // Sent once updateThemes returns, which can be while the launched image downloads are
        // still running.
        SyncTaskHelper.sendDoneMessage(this, messenger)
    }

    private fun updateThemes(json: JSONObject?) {
        if (json == null) return

        // check if we need to notify the theme system
        val oldThemesJson: JSONObject? = Theme.getThemeAsJson()
        // True if either side has no colors object. For example, a stored theme without
        // theme.colors always counts as a color change.
        val shouldNotify: Boolean = didThemeColorsChange(getAllThemedColors(oldThemesJson), getAllThemedColors(json))

        job = launch {
            val currentImageJson = getAllThemedImages(oldThemesJson)
            val proposedImagesJson = getAllThemedImages(json)
            // The outer flow yields one download flow per new or changed image. flattenMerge
            // collects these inner flows concurrently, up to its default concurrency limit.
            compareAndUpdate(currentImageJson, proposedImagesJson)
                .filterNotNull()
                .flattenMerge()
                .onCompletion { cause ->
                    if (cause is Exception && cause !is InterruptedException) {
                        CCLogger.error(TAG, "updateThemes", "themesync failed", cause)
                    }
                    // This save path covers only image-only changes. A completion caused by
                    // cancellation or an exception, or any failed download, leaves the old theme
                    // in place.
                    if (!shouldNotify && changes > 0 && cause == null && !downloadFailed.get()) {
                        saveTheme(json)
                        Theme.refreshCachedThemeJson()
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                            .sendBroadcast(Intent("com.pelnenix.themeUpdated"))
                    }
                }
                .filterNotNull()
                .collect { (bmp: ByteArray, assetPath: String?) ->
                    try {
                        // Data is written only when nothing exists at assetPath yet. Write errors
                        // are ignored.
                        if (!File(assetPath).exists()) {
                            FilesystemUtil.saveDataToFile(bmp, assetPath)
                        }
                    } catch (e: Exception) { /* pass */ }
                    // When the flag is set, interrupt cancels this job. Collection then stops and
                    // onCompletion receives a non-null cause, so the theme is not saved.
                    runInterruptible {
                        checkInterrupt()
                    }
                }
        }

        // Runs straight after the launch without waiting for the images, so the broadcast here can
        // come before the downloads finish.
        if (shouldNotify) {
            saveTheme(json)
            Theme.refreshCachedThemeJson()
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(Intent("com.pelnenix.themeUpdated"))
        }
    }

    private fun saveTheme(json: JSONObject) {
        // Stores the whole server JSON as a string on the event theme. A failed save is only
        // logged.
        val theme = Theme.getEventTheme()
        theme.setColThemeJson(json.toString())
        try {
            theme.save()
        } catch(e: Exception) {
            CCLogger.error(TAG, "saveTheme", "failed to save new theme!")
        }
    }

    private fun getAllThemedImages(themes: JSONObject?): JSONObject? {
        return if (null == themes) null else try {
            // Missing theme or images objects give null, which compareAndUpdate treats as having
            // no keys.
            themes.optJSONObject("theme")?.optJSONObject("images")
        } catch (e: JSONException) {
            CCLogger.error(ResourceProxy::class.java, "getDrawableAssetJsonForKey", "failed to parse. $e")
            null
        }
    }

    private fun getAllThemedColors(themes: JSONObject?): JSONObject? {
        return if (null == themes) null else try {
            themes.optJSONObject("theme")?.optJSONObject("colors")
        } catch (jsonException: JSONException) {
            CCLogger.error(ResourceProxy::class.java, "getColorJsonForKey", "failed to parse. $jsonException")
            null
        }
    }

    private fun didThemeColorsChange(oldColors: JSONObject?, newColors: JSONObject?): Boolean {
        // Keys from both sides are merged, so a color that was added or removed also counts as a
        // change.
        if (oldColors == null || newColors == null) return true

        val allKeys = HashSet<String>()
        for (iter in oldColors.keys()) {
            allKeys.add(iter)
        }
        for (iter in newColors.keys()) {
            allKeys.add(iter)
        }

        for (key in allKeys) {
            if (compare(oldColors.optJSONObject(key), newColors.optJSONObject(key)) != ThemeComparisonResult.NO_CHANGE)
                return true
        }

        return false
    }

    /**
     * Builds the union of image keys, e.g. {a,b} and {b,c} give {a,b,c}. Deletions and download
     * requests happen only when the returned flow is collected.
     */
    suspend fun compareAndUpdate(jsonA: JSONObject?, jsonB: JSONObject?): Flow<Flow<Pair<ByteArray, String>>?> {
        val allKeys = HashSet<String>()
        addKeys(jsonA, allKeys)
        addKeys(jsonB, allKeys)
        // Resetting here, before collection starts, scopes the counters to one updateThemes run.
        changes = 0
        downloadFailed.set(false)
        return flow {
            for (key in allKeys) {
                val jobjA = jsonA?.optJSONObject(key)
                val jobjB = jsonB?.optJSONObject(key)
                when (compare(jobjA, jobjB)) {
                    ThemeComparisonResult.IMAGE_REMOVED -> {
                        ++changes
                        // A removed image is deleted only if it is flagged custom; see
                        // removeImage.
                        removeImage(jobjA)
                    }
                    ThemeComparisonResult.IMAGE_CHANGED -> {
                        ++changes
                        removeImage(jobjA)
                        // Emits null when the asset cannot be prepared. filterNotNull drops that
                        // null, and the key still counts in changes.
                        emit(enqueueImage(jobjB))
                    }
                    ThemeComparisonResult.NEW_IMAGE -> {
                        ++changes
                        emit(enqueueImage(jobjB))
                    }
                    ThemeComparisonResult.NO_CHANGE -> {
                        // nothing to do
                    }
                }
            }
        }
    }

    private fun enqueueImage(json: JSONObject?): Flow<Pair<ByteArray, String>>? {
        if (json == null) return null
        // The local path comes from the path field and the remote link from the uri field, run
        // through BucketUtil.parseBucketFlag.
        val assetPath = FilesystemUtil.getFullLocalPathFor(json.optString("path")) ?: return null
        val assetLink = BucketUtil.parseBucketFlag(json.optString("uri"))

        if (TextUtils.isEmpty(assetPath) || TextUtils.isEmpty(assetLink)) {
            // cannot fetch asset without both of these fields
            return null
        }

        // An empty temp file is created next to the target before the download flow is returned.
        val tempPath: String = "$assetPath.tmp"
        val file = File(tempPath)

        // A path with no parent directory is rejected before mkdirs is called.
        if (null == file.parentFile) {
            CCLogger.error(TAG, "enqueueImage", "failed to get local file. File will not be downloaded. tempPath=$tempPath")
            return null
        }

        file.parentFile?.mkdirs()
        try {
            file.createNewFile()
        } catch (e: IOException) {
            CCLogger.error(TAG, "enqueueImage", "failed to create temp file. File will not be downloaded. tempPath=$tempPath")
            return null
        }

        // Cold flow moved to the IO dispatcher. The request is queued only when the flow is
        // collected, and it emits at most one pair.
        return flow {
            val responseListener = RequestFuture.newFuture<ByteArray>()
            val request = NetworkQueue.CCBinaryRequest(assetLink, responseListener, responseListener)
            // Volley policy with an 8000 ms timeout, zero retries and a backoff multiplier of 1.0.
            request.setRetryPolicy(DefaultRetryPolicy(8000, 0, 1.0f))

            NetworkQueue.getInstance().addToRequestQueue(request)

            var data: ByteArray? = null
            try {
                // Blocks for up to 8001 ms, one millisecond longer than the request timeout.
                // Timeouts and failures are logged and leave data null.
                data = responseListener.get(8001L, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                if (e is TimeoutException) {
                    // timeout.
                    CCLogger.error(TAG, "enqueueImage", "request for asset timed out", e)
                } else if (e is InterruptedException || e is ExecutionException) {
                    CCLogger.error(TAG, "enqueueImage", "request for asset failed", e)
                }
            }

            if (data != null) {
                emit(Pair(data, assetPath))
            } else {
                // A missing body emits nothing and marks the whole run as failed.
                downloadFailed.set(true)
            }
        }.flowOn(Dispatchers.IO)
    }

    private fun removeImage(json: JSONObject?) {
        if (json == null) return
        // only images flagged as custom are deleted from disk
        var isCustom: Boolean = false
        try {
            // A missing or non-boolean custom field throws JSONException and leaves isCustom
            // false, so the file is kept.
            isCustom = json.getBoolean("custom")
        } catch (je: JSONException) {
            CCLogger.warn(
                    TAG,
                    "removeImage: failed to detect if icon is custom.  assuming not.  json=$json"
            )
        }
        if (!isCustom) {
            return
        }

        // Resolves the same local path as enqueueImage, so a changed image is deleted before its
        // replacement is saved.
        val assetPath = FilesystemUtil.getFullLocalPathFor(json.optString("path")) ?: return

        if (TextUtils.isEmpty(assetPath)) return

        val file = File(assetPath)
        if (file.exists()) {
            CCLogger.verbose(TAG, "removeImage: ", "deleted icon at $assetPath")
            if (!file.delete()) {
                CCLogger.warn(TAG,
                        "removeImage",
                        "Failed to delete asset at path $assetPath")
            }
        }
    }

    /**
     * Adds every top-level key of json to set. A null json adds nothing.
     */
    private fun addKeys(json: JSONObject?, set: MutableSet<String>) {
        if (null == json) return

        // we need a flat list of keys, to later compare against.
        for (key in json.keys()!!.asSequence()) {
            set.add(key)
        }
    }

    /**
     * Both null gives NO_CHANGE, only after present gives NEW_IMAGE, and only before present gives
     * IMAGE_REMOVED. When both are present, JSONHelper.jsonEquals decides between NO_CHANGE and
     * IMAGE_CHANGED.
     */
    fun compare(before: JSONObject?, after: JSONObject?): ThemeComparisonResult {
        return if (before == null && after == null) {
            ThemeComparisonResult.NO_CHANGE
        } else if (before != null) {
            if (after == null) {
                ThemeComparisonResult.IMAGE_REMOVED
            } else {
                if (JSONHelper.jsonEquals(before, after)) ThemeComparisonResult.NO_CHANGE else ThemeComparisonResult.IMAGE_CHANGED
            }
        } else ThemeComparisonResult.NEW_IMAGE
    }

    companion object {
        const val TAG = "ThemeSync"
    }
}
