/*
 * Runs a down sync of event data into the local database. It asks DownSyncHelper for per-table row
 * counts. If no full-database download URL comes back, it launches a coroutine that builds one
 * request flow per table for new/updated rows and one for deletions, merges them, and saves each
 * response. Otherwise it fetches a download request and forwards it as a big-sync message.
 * Per-table progress lives in `tables`: response handlers write it, and finishedExecuting reads it
 * to decide whether to persist lastDownSyncUTC, which listeners to notify, which analytics to log
 * and when to send the done message. sync must be called first, since it resets that state.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.content.ContentResolver
import android.content.Intent
import android.os.Messenger

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.debug.util.SyncLogger
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ObjectJSONSerializer
import com.pelnenix.bearing.client.model.PersonDeserializer
import com.pelnenix.bearing.client.model.SessionDeserializer
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.model.sync.DeletedItem
import com.pelnenix.bearing.client.model.sync.SyncRowCount
import com.pelnenix.bearing.client.model.sync.batchDeleteLocalItems
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpRequest
import com.pelnenix.bearing.net.httpclient.asFlow
import com.pelnenix.exception.DatabaseException
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import java.util.Date
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

import org.json.JSONArray
import org.json.JSONObject

@ExperimentalCoroutinesApi
@FlowPreview
class DatabaseSync : ISyncTask, CoroutineScope {
    /**
     * Keyed by server table name. getChangesFlows fills it when the changes flow is collected, the
     * response handlers update it, and finishedExecuting reads it. Cleared at the start of every
     * sync run.
     */
    val tables: MutableMap<String, TableSyncStatus> = HashMap()

    /**
     * The running sync coroutine. sync checks it to avoid starting twice; interrupt and
     * finishedExecuting cancel and clear it.
     */
    private var job: Job? = null
    /**
     * Messenger passed to SyncTaskHelper for the done message and for big-sync messages; null when
     * sync() is called without arguments.
     */
    private var replyTo: Messenger? = null

    private var syncStartTime: Long = 0
    /**
     * Sum of the helper's row counts for a differential sync, reported to analytics in
     * finishedExecuting. It stays 0 for a big sync.
     */
    private var totalSyncRowCount = 0

    private var helper: DownSyncHelper? = null
    /**
     * The helper's last response date, captured when the sync starts. Saved as lastDownSyncUTC
     * only when finishedExecuting judges the run complete.
     */
    var currentDownSyncBasisDate: Date? = null
        private set

    private var mllTables: MutableList<String>? = null
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so later sync
     * calls can still launch new jobs.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("DatabaseSync")

    /**
     * Method called if the sync fails for any reason. Logs the failure and finishes the sync
     * with a failed status.
     */
    internal fun logSyncFailure(e: Exception) {
        // Logged to the sync log before finishing, so the failure appears in the log ahead of the
        // done message sent by finishedExecuting.
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! ${e.javaClass.name}: ${e.message} -----", e)
        finishedExecuting(STATUS_FAILED)
        // A cancelled job, for example after interrupt, still finishes as failed but is not
        // reported to CCLogger as an error.
        if (e is CancellationException) return
        CCLogger.error(TAG, "logSyncFailure", "sync failed", e)
    }

    /*
     ** ISyncTask Interface
     */
    /**
     * Begin the real work for this task.
     */
    override fun sync() {
        // No messenger, so finishedExecuting has nobody specific to reply to.
        sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----")

        // Assigned before the active-job check, so a second call during a running sync makes the
        // final message go to the newer messenger.
        this.replyTo = replyTo

        // While a job is running, the call returns here without resetting tables or counters.
        if (job?.isActive == true) return

        // Per-run state is reset here, since the same instance serves repeated syncs.
        tables.clear()
        totalSyncRowCount = 0
        syncStartTime = System.currentTimeMillis()

        // update the sync logger's start time
        val syncLogger = SyncLogger.getSyncLogger()
        syncLogger?.logStartTime(syncStartTime)

        syncWithStreamingAPI()
    }

    /**
     * Interrupts this synchronization task by cancelling its running job.
     */
    override fun interrupt() {
        job?.cancel("interrupted DatabaseSync")
        job = null
    }

    /**
     * Starts either a full database download (big sync) or a differential sync of the changed
     * tables, depending on the down sync response. Failures are logged and finish the sync with
     * a failed status.
     */
    fun syncWithStreamingAPI() {
        // A fresh helper for each run, so row counts and URLs come only from this run's response.
        helper = DownSyncHelper()
        try {
            // If this throws SyncException, the sync ends as failed before any job is launched.
            helper?.resetDownSyncRowCounts()
        } catch (e: SyncException) {
            logSyncFailure(e)
            return
        }
        val fetchDatabaseDownloadUrl = helper?.databaseDownloadUrl
        currentDownSyncBasisDate = helper?.lastResponseDate

        // If the response doesn't specify the full database download URL, we do differential sync
        if (fetchDatabaseDownloadUrl.isNullOrEmpty()) {
            helper?.let {
                totalSyncRowCount = it.totalSyncRowCount()
            }

            // With no rows, tables is empty, so finishedExecuting finds nothing incomplete and
            // persists lastDownSyncUTC without issuing any request.
            if (totalSyncRowCount == 0) {
                CCLogger.verbose(TAG, "sync", "No rows to sync.")
                finishedExecuting(STATUS_SUCCESS)
                return
            }

            val syncRowCounts = helper?.syncRowCounts
            // filterNotNull drops tables whose request function returned null. flattenMerge
            // collects the per-table flows concurrently, and buffer(16) lets up to 16 responses
            // wait for the collector. onCompletion sits before catch, so on error it sees a
            // non-null cause and does nothing, and catch finishes the sync as failed instead. The
            // empty collect only drives the flow; saving happens in each inner flow's onEach.
            job = launch {
                getChangesFlows(syncRowCounts)
                    .filterNotNull()
                    .flattenMerge()
                    .buffer(16)
                    .onCompletion { if (it == null) finishedExecuting(STATUS_SUCCESS) }
                    .catch {
                        when (it) {
                            is Exception -> logSyncFailure(it)
                            else -> finishedExecuting(STATUS_FAILED)
                        }
                    }
                    .collect()
            }

        } else {
            // If the response specifies the full database download URL, we do a big sync
            job = launch(Dispatchers.IO) {
                // Without a selected event the coroutine ends here and finishedExecuting is not
                // called.
                val eventOid = Event.getSelectedEventOid() ?: return@launch

                // Each emitted item becomes a big-sync message. Normal completion finishes with
                // STATUS_DOWNLOAD, and a null result from fetchDownloadRequest skips the whole
                // chain.
                EventDetails.fetchDownloadRequest(eventOid)
                    ?.onCompletion { if (it == null) finishedExecuting(STATUS_DOWNLOAD) }
                    ?.catch { e ->
                        CCLogger.error(TAG, "syncWithStreamingAPI", "Error fetching event details for big sync", e as? Exception)
                        finishedExecuting(STATUS_FAILED)
                    }
                    ?.collect {
                        SyncTaskHelper.sendBigSyncMessage(it, this@DatabaseSync, replyTo)
                    }
            }
        }
    }


    /*
     ** Private Implementation
     */
    /**
     * Get flows for deletes and creates/updates for all the tables.
     */
    internal fun getChangesFlows(syncRowCountObjects: List<SyncObject>?): Flow<Flow<JSONObject>?> {
        // The flow is cold, so tables is filled only when the job collects it. Example: new 3,
        // updated 0, deleted 2 gives needsUpdate and needsDelete both true and emits two inner
        // flows. Objects that are not SyncRowCount are skipped.
        return flow {
            syncRowCountObjects?.forEach { obj ->
                if (obj is SyncRowCount) {
                    val tableSyncStatus = TableSyncStatus(
                        (obj.newCount + obj.updatedCount) > 0,
                        obj.deletedCount > 0
                    )
                    // Registered before the inner flows are emitted, so the response handlers find
                    // the entry when marking progress.
                    tables[obj.tableName] = tableSyncStatus

                    if (tableSyncStatus.needsUpdate) emit(requestNewAndUpdated(obj))
                    if (tableSyncStatus.needsDelete) emit(requestDeletes(obj))
                }
            }
        }
    }

    private fun requestNewAndUpdated(syncRowCount: SyncRowCount): Flow<JSONObject>? {
        // An optimization - only send request if there are new/updates
        if ((syncRowCount.updatedCount + syncRowCount.newCount) == 0) {
            return null
        }
        // GET request for this table's changed rows, using the URL supplied by the row count.
        val request: HttpRequest = CompassHttpClient.getInstance().get(syncRowCount.changesUrl, null, null)

        // onEach sits after flowOn, so saving runs in the collecting coroutine's context rather
        // than on IO.
        return request.asFlow()
            .flowOn(Dispatchers.IO)
            .onEach {
                // Only the "array" key is read. If it is missing, hasSyncedUpdates stays false, so
                // the table is never done and lastDownSyncUTC is not persisted.
                it.optJSONArray("array")?.let { array ->
                    onNewAndUpdatedResponse(syncRowCount, array.toString())
                }
            }
    }

    private fun requestDeletes(syncRowCount: SyncRowCount): Flow<JSONObject>? {
        // An optimization - only send request if there are deletes
        if (syncRowCount.deletedCount < 1) {
            return null
        }
        val request: HttpRequest = CompassHttpClient.getInstance().get(syncRowCount.deletionsUrl, null, null)

        return request.asFlow()
            .flowOn(Dispatchers.IO)
            .onEach {
                // The JSONArray is passed as-is, whereas new and updated rows are handed over as a
                // string.
                it.optJSONArray("array")?.let { array ->
                    onDeleteResponse(syncRowCount, array)
                }
            }
    }

    /**
     * Called when the sync ends. Records timing and analytics, notifies listeners of the changed
     * tables and saves the last-down-sync-basis-date if every table completed without error.
     */
    internal fun finishedExecuting(status: Int) {
        val syncEndTime = System.currentTimeMillis()

        // update sync logger end time
        SyncLogger.getSyncLogger()?.logEndTime(syncEndTime)
        // Called from inside the job's own flow on completion, so after this the job reference is
        // cleared and the next sync can launch.
        job?.cancel()
        job = null

        // create list of changed tables
        val entityChanges = ArrayList<String>()
        var didCompleteSuccessfully = true
        // Example: a table that needed only updates and saved them is done and changed, so it is
        // notified and does not block persistence. A table with didError counts as done in isDone,
        // yet it still blocks persistence and is not notified.
        tables.keys.forEach { tableName ->
            val status = tables[tableName]
            if (status == null || status.didError || !status.isDone) {
                didCompleteSuccessfully = false
            }
            // hasChanged reflects what the server announced, so a table still waiting on a
            // response is also reported as changed.
            if (status != null && !status.didError && status.hasChanged()) {
                entityChanges.add(tableName)
            }
        }

        if (entityChanges.isNotEmpty()) {
            notifyContentResolver(entityChanges)
        }

        // For STATUS_DOWNLOAD, tables is empty, so this branch also persists the basis date after
        // a big sync.
        if (didCompleteSuccessfully && status != STATUS_FAILED) {
            // Update the last down sync basis date to the date used as this sync's download basis
            AbstractSyncHelper.persistSyncEventSetting("lastDownSyncUTC", currentDownSyncBasisDate)
        }

        val syncDuration = syncEndTime - syncStartTime
        // A big sync counts only as a big sync. Every other status logs duration and row changes,
        // and failures are counted separately.
        when (status) {
            STATUS_DOWNLOAD -> {
                AnalyticsEngine.incrementBigSyncCount()
            }
            else -> {
                AnalyticsEngine.logDownSyncDuration(syncDuration)
                AnalyticsEngine.logSyncRowChanges(totalSyncRowCount)
                if (status == STATUS_FAILED) {
                    AnalyticsEngine.incrementDownSyncFailureCount()
                }
            }
        }

        // Sent for every status, after the analytics are logged.
        SyncTaskHelper.sendDoneMessage(this, replyTo)
        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", syncDuration))
    }

    /**
     * Saves the new and updated rows of a table response to the database using the
     * deserializer for that table.
     */
    fun onNewAndUpdatedResponse(syncRowCount: SyncRowCount?, newAndUpdatedResponse: String?) {
        // Missing input leaves the table's flags untouched.
        if (syncRowCount == null || newAndUpdatedResponse == null) return

        // "people" and "activities" get dedicated deserializers; every other table uses the
        // generic streaming one named after the table.
        val deserializer = when(syncRowCount.tableName) {
            "people" -> PersonDeserializer()
            "activities" -> SessionDeserializer()
            else -> StreamingJsonDeserializer(syncRowCount.tableName)
        }

        // Only SyncException and DatabaseException are handled here. Anything else propagates into
        // the flow, where catch fails the whole sync.
        try {
            deserializer.deserializeAndSaveObjects(newAndUpdatedResponse)
        } catch (e: SyncException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table ${syncRowCount.tableName}", e)
            tables[syncRowCount.tableName]?.didError = true
            return
        } catch (e: DatabaseException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table ${syncRowCount.tableName}", e)
            tables[syncRowCount.tableName]?.didError = true
            return
        }

        // A table name missing from tables makes this a no-op.
        tables[syncRowCount.tableName]?.hasSyncedUpdates = true
    }

    /**
     * Deserialize the deleted items of a table response and delete them from the local
     * database in a single transaction.
     */
    private fun onDeleteResponse(syncRowCount: SyncRowCount, responseString: JSONArray) {
        // The deserialized result is untyped. Anything that is not a list leaves deletedItems
        // null, so nothing is deleted and hasSyncedDeletes stays false.
        val deserializedDeletes = ObjectJSONSerializer.deserializeJSONObject(responseString)
        val deletedItems =  (deserializedDeletes as? List<*>)
            ?.asSequence()
            ?.map { it as? DeletedItem }
            ?.filterNotNull()
            ?.toList()

        // Elements that are not DeletedItem were dropped above. An empty result returns from the
        // whole method, leaving the table not done.
        deletedItems?.let { deletes ->
            if (deletes.isEmpty()) return

            val tableName = syncRowCount.tableName
            try {
                // All deletes for the table run in one EVENT transaction. runWithDb always returns
                // true, so a false result comes from executeInTransaction itself and marks the
                // table as failed.
                val didSucceed = StorageManager.getInstance().databaseQueryHelper
                    .executeInTransaction(DBContext.DBContextType.EVENT,
                        object : DBTransaction() {
                            @Throws(DatabaseException::class)
                            override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                                batchDeleteLocalItems(deletes, tableName)
                                return true
                            }
                        }
                    )
                if (didSucceed) {
                    tables[syncRowCount.tableName]?.hasSyncedDeletes = true
                } else {
                    tables[syncRowCount.tableName]?.didError = true
                }
            } catch (e: SyncException) {
                tables[syncRowCount.tableName]?.didError = true
                SyncLogger.logError(TAG, "onDeleteResponse", "Failed to delete rows for table = ${syncRowCount.tableName}", e)
            }
        }
    }

    /**
     * Tell the ContentResolver to notify its registered listeners about the changed tables.
     * ContentObservers, CursorLoaders, and CursorAdapters then get notified that there are
     * database changes and handle them appropriately.
     */
    private fun notifyContentResolver(entityChanges: ArrayList<String>) {
        try {
            // Without a selected event, no notification or theme refresh happens at all.
            val currentEvent = Event.getSelectedEvent() ?: return

            // Refresh cached theme
            if (entityChanges.contains("themes")) {
                // The theme cache refresh does not depend on a ContentResolver being available.
                Theme.refreshCachedThemeJson()
            }

            val contentResolver: ContentResolver = ApplicationDelegate.getContext().contentResolver ?: return

            if (entityChanges.contains("custom_list_items")) {
                // Table names map to URI segments, and some segments differ from the table name,
                // such as custom_list_items to custom-lists.
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "custom-lists")
                        .build(), null
                )
            }

            if (entityChanges.contains("maps")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "maps")
                        .build(), null
                )
            }

            if (entityChanges.contains("locations")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "locations")
                        .build(), null
                )
            }

            if (entityChanges.contains("activities")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "activities")
                        .build(), null
                )
            }

            if (entityChanges.contains("launch_items")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "launch-items")
                        .build(), null
                )
            }

            if (entityChanges.contains("banners")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "banners")
                        .build(), null
                )
            }

            if (entityChanges.contains("contacts")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "contacts")
                        .build(), null
                )
            }

            if (entityChanges.contains("maps")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "maps")
                        .build(), null
                )
            }

            if (entityChanges.contains("surveys")) {
                // Surveys use a local broadcast rather than a content URI.
                val surveyUpdated = Intent("com.pelnenix.eventSurveyUpdated")
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(surveyUpdated)
            }

            if (entityChanges.contains("beacon_triggers")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "beacon_triggers")
                        .build(), null
                )
            }

            if (entityChanges.contains("group_restrictions")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "group-restrictions")
                        .build(), null
                )
            }

            if (entityChanges.contains("translations")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "translations")
                        .build(), null
                )
            }

            if (entityChanges.contains("entity_policies")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "entity-policies")
                        .build(), null
                )
            }

            if (entityChanges.contains("entity_policy_memberships")) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "entity-policy-memberships")
                        .build(), null
                )
            }

            // Multi-level list changes also refresh the event-compass list URI.
            if (changesAffectMultiLevelLists(entityChanges)) {
                contentResolver.notifyChange(
                    EventContentProvider.buildEntityUri(currentEvent, "multi-level-lists")
                        .build(), null
                )
                contentResolver.notifyChange(
                    EventContentProvider.buildListUri(currentEvent, "event-compass")
                        .build(), null
                )
            }

            // Any of these six tables feeds the activity-tracks list.
            if (entityChanges.contains("activities")
                || entityChanges.contains("tracks")
                || entityChanges.contains("locations")
                || entityChanges.contains("schedule_items")
                || entityChanges.contains("group_restrictions")
                || entityChanges.contains("assets")
            ) {
                contentResolver.notifyChange(
                    EventContentProvider.buildListUri(currentEvent, "activity-tracks")
                        .build(), null
                )
            }
        } catch (e: RuntimeException) {
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e)
        }
    }


    /**
     * Method to check whether any of the Multi Level Lists tables is in entityNames.
     *
     * @param entityNames the list of entityNames with changes
     * @return true if any Multi Level Lists table is among the entityNames
     */
    private fun changesAffectMultiLevelLists(entityNames: ArrayList<String>): Boolean {
        // Built once per instance, on the first call.
        if (mllTables == null) {
            mllTables = ArrayList()
            mllTables?.add("organizations")
            mllTables?.add("activities")
            mllTables?.add("people")
            mllTables?.add("tags")
            mllTables?.add("maps")
            mllTables?.add("group_restrictions")
        }

        var entitiesExist = false

        // The loop does not stop early; the result is true if any name matches. Example: ["tags"]
        // gives true, and ["banners"] gives false.
        mllTables?.let { mllTables ->
            for (mllTableName in mllTables) {
                if(entityNames.contains(mllTableName)) {
                    entitiesExist = true
                }
            }
        }

        return entitiesExist
    }

    /**
     * needsUpdate and needsDelete are fixed from the server counts; the other flags are set by the
     * response handlers.
     */
    class TableSyncStatus(val needsUpdate: Boolean, val needsDelete: Boolean) {
        var hasSyncedUpdates = false
        var hasSyncedDeletes = false
        /**
         * Java callers see the getter as didError() instead of getDidError().
         */
        @get:JvmName("didError")
        var didError = false

        /**
         * && binds tighter than ||, so an errored table counts as done. Example: needsUpdate true,
         * needsDelete false, hasSyncedUpdates true gives true.
         */
        val isDone: Boolean get() {
            return didError || (!needsDelete || hasSyncedDeletes) && (!needsUpdate || hasSyncedUpdates)
        }
        fun hasChanged(): Boolean {
            return needsUpdate || needsDelete
        }
    }

    companion object {
        @JvmField
        val TAG: String = DatabaseSync::class.java.simpleName

        /**
         * Status codes passed to finishedExecuting. Only STATUS_FAILED blocks persistence, and
         * only STATUS_DOWNLOAD takes the big-sync analytics path.
         */
        private const val STATUS_SUCCESS = 0
        private const val STATUS_FAILED = 1
        private const val STATUS_DOWNLOAD = 2
    }
}
