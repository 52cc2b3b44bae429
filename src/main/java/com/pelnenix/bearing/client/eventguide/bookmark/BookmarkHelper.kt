package com.pelnenix.bearing.client.eventguide.bookmark

import android.content.Context
import android.view.View
import android.widget.ImageButton
import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.sync.DeletedItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper for common bookmarking operations.
 */
class BookmarkHelper(
    val context: FragmentActivity? = null,
    val tableName: String? = null,
    val buttonResource: Int = 0
) {
    var accessHandler: AccessHandler? = null

    companion object {
        @JvmStatic
        fun toggleBookmark(bookmark: Bookmark, isPost: Boolean) {
            if (isPost) {
                sendPost(bookmark)
            } else {
                sendDelete(bookmark)
            }
        }

        @JvmStatic
        fun sendDelete(bookmark: Bookmark) {
            work("Deleting bookmark: $bookmark") {
                // The deletion record is saved before the local row is removed, so the removal can
                // still be synced if the request below fails.
                DeletedItem.from(bookmark).save()
                bookmark.delete()
                val uri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL)
                uri.appendPath(bookmark.oid)
                val request = CompassHttpClient.getInstance().delete(
                    uri.toString(),
                    null,
                    null
                )
                // Retries are tied to the currently selected event oid.
                request.retryable(Event.getSelectedEventOid())
                request.dispatch(null)
            }
        }

        @JvmStatic
        fun sendPost(bookmark: Bookmark) {
            val uri = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL)
            val request = CompassHttpClient.getInstance().post(
                uri.toString(),
                bookmark.syncable,
                null as JSONObject?
            )
            // Unlike sendDelete, this is sent on the calling thread and writes nothing locally
            // first.
            request.retryable(Event.getSelectedEventOid())
            request.dispatch(null)
        }

        /*
         * Common Metric Logging
         * Logs a bookmark-created metric when isPost is set and returns the tracked
         * action type, or null if nothing was logged.
         */
        @JvmStatic
        fun logMetric(
            isPost: Boolean,
            context: TrackedParameterContext,
            tableName: String?,
            resourceIdentifier: String?)
        : TrackedActionType?
        {
            // Only creation is logged; removal returns null and records no metric.
            return (
                if (isPost) TrackedActionType.EVENT_BOOKMARK_CREATED
                else null
            )?.also {
                AnalyticsEngine.logBookmarkMetrics(
                    it,
                    context,
                    tableName,
                    resourceIdentifier
                )
            }
        }
    }

    class BookmarkMetadata(var oid: String? = null)

    /**
     * Listener for bookmark button.
     * @param adapter : adapter containing current list (for update).
     * @param item : item to bookmark.
     */
    inner class BookmarkListener(private var adapter: ADataSourceAdapter, private val item: JSONObject) : View.OnClickListener {
        override fun onClick(view: View) {
            // The handler is looked up once by tag and cached; if no fragment has that tag it
            // stays null and the login redirect is skipped.
            if (accessHandler == null) {
                accessHandler = context?.supportFragmentManager?.findFragmentByTag("access_handler") as AccessHandler?
            }
            // The redirect runs before the toggle, and the toggle still proceeds locally on the
            // same click.
            accessHandler?.redirectToLoginPage(true, "loginToSyncBookmarks", null, null)
            handleBookmarkSelection(view)

            // Update the favorite value in the item right away so the adapter reflects the new state.
            try {
                val favoriteOid = item.opt("favoriteOid")
                // The flag is inverted: a JSON null (not bookmarked) becomes true, anything else
                // becomes JSON null, matching the toggle isBookmark reads through isNull.
                val value = if (favoriteOid == JSONObject.NULL) true else JSONObject.NULL
                item.remove("favoriteOid")
                item.put("favoriteOid", value)
            } catch (e: JSONException) {
                // Do nothing, just swallow
            }
            // Listeners hold the item object itself, so changing it in place and notifying is
            // enough to redraw the list.
            adapter.notifyDataSetChanged()
        }

        private fun handleBookmarkSelection(view: View) {
            val bookmarkView = view as ImageButton
            // A button never given metadata by initButton has no tag; the click then only
            // refreshes the item flag without toggling or logging.
            val metadata = bookmarkView.tag as BookmarkMetadata? ?: return
            val oid = metadata.oid
            // The returned state drives both the metric and the selected look, so these stay in
            // step with what Bookmark.toggleBookmark reported.
            val isPositive = toggleBookmark(oid)

            logMetric(
                isPositive,
                TrackedParameterContext.ACTION_CONTEXT_LIST,
                tableName,
                metadata.oid
            )

            bookmarkView.isSelected = isPositive
        }
    }

    fun isBookmark(obj: JSONObject?): Boolean {
        return obj != null && obj.isNull("favoriteOid") == false
    }

    /**
     * Toggles given table, oid bookmark.
     * @param oid : oid of item to bookmark (or remove if it's already bookmarked).
     */
    fun toggleBookmark(oid: String?): Boolean {
        return when {
            // Null and empty oids both fall through to false, so nothing is toggled and the caller
            // shows the button as unselected.
            oid?.ifEmpty { null } != null -> {
                Bookmark.toggleBookmark(tableName, oid)
            }
            else -> false
        }
    }

    /**
     * Attaches empty bookmark metadata to the given button.
     */
    fun initButton(bookmark: ImageButton) {
        bookmark.tag = BookmarkMetadata()
    }

    /**
     * Prepare bookmark button if [ADataSourceAdapter] contains one for this table.
     * @param button : bookmark button if one exists.
     * @param obj : item to load button for.
     * @param adapter : adapter containing current list.
     * @return whether the button was prepared.
     */
    fun loadBookmark(
        button: ImageButton?,
        obj: JSONObject?,
        adapter: ADataSourceAdapter
    ): Boolean {
        return when {
            // Buttons without BookmarkMetadata are skipped, so initButton must run before
            // loadBookmark for the listener to be attached.
            button != null &&                   // test button
            obj != null &&                      // and item
            obj.has("favoriteOid") &&     // and has a favorite field
            (button.tag as BookmarkMetadata?) != null
            -> {
                // load it if so
                (button.tag as BookmarkMetadata).oid = obj.optString("oid")
                button.isSelected = isBookmark(obj)
                button.setOnClickListener(BookmarkListener(adapter, obj))
                true
            }
            else -> false      // no
        }
    }

    /**
     * Create bookmark in `Bookmark` model and sync it.
     */
    @WorkerThread
    fun bookmarkSingle(tableName: String, oid: String): Boolean {
        // Observers of the activity-tracks list are notified before the bookmark change and sync
        // are made.
        notifyActivityTrackChanged()
        return Bookmark.createBookmarkAndSync(tableName, oid)
    }

    @WorkerThread
    fun unBookmarkSingle(tableName: String, oid: String): Boolean {
        notifyActivityTrackChanged()
        return Bookmark.deleteBookmarkAndSync(tableName, oid)
    }

    private fun notifyActivityTrackChanged() {
        // With no selected event there is no list URI to notify, so nothing is sent.
        Event.getSelectedEvent()?.also { event ->
            val context: Context = ApplicationDelegate.getContext()
            context.contentResolver.notifyChange(
                EventContentProvider.buildListUri(
                    event,
                    "activity-tracks"
                ).build(), null
            )
        }
    }

    /**
     * Bookmarks or unbookmarks the item given by `tableName` and `oid` on the IO dispatcher.
     */
    fun toggleBookmarkSingleAsync(
        tableName: String,
        oid: String,
        doBookmark: Boolean
    ) {
        // Each call gets its own scope and Job, so the work is not cancelled with any screen and
        // its result is discarded.
        CoroutineScope(Dispatchers.IO + Job() + CoroutineName("toggleBookmark")).launch {
            if (doBookmark) {
                bookmarkSingle(tableName, oid)
            } else {
                unBookmarkSingle(tableName, oid)
            }
        }
    }
}
