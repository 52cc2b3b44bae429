/*
 * Gathers app usage metrics and sends them as named actions with JSON properties to a
 * Mixpanel-backed tracker, which is created on first use. One shared instance holds all the
 * mutable session state: the open event session and its sync statistics, a one-deep buffer holding
 * the last page view, the banner impressions for that page, and per-type action counters. The
 * companion functions are the public entry points; most of them build a TrackedParameterMap and
 * pass it to logAction. Every action then goes through onLogAction, which starts the app session
 * if needed, fills in default event, authentication, layout and release properties, and calls
 * track. A page view is held until the next distinct view or the app stop so that its duration can
 * be measured. On app stop, the buffered view, a summary of the session counters and the end of
 * any open event session are sent, and then the tracker is flushed.
 */
package com.pelnenix.bearing.analytics

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.URLUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.facts.CCSessionEndFact
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.EntityMetadata
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.DataMigrationManager
import com.pelnenix.util.CCLogger
import com.pelnenix.util.StringUtility
import com.pelnenix.util.analytics.MixpanelSharedTracker
import com.pelnenix.util.analytics.SharedTracker
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Collects app, event and page view metrics and sends them to the shared tracker.
 */

open class AnalyticsEngine {
    
    /**
     * Title of the page view currently held in the buffer, copied from its VIEW_TITLE parameter.
     * It decides whether that buffered view is sent, and it becomes the ACTION_CONTEXT of the next
     * page view. logAuthMetrics reads it as the AUTH_SOURCE. On phones, the menu path sets it to
     * the marker "event_extras" for one page view.
     */
    private var currentPageTitle: String? = null
    
    //last page viewed
    private var currentPageViewMetricAction: TrackedActionType? = null

    //start time of each page view
    private val eventPageDuration: HashMap<TrackedActionType?, Date?> = HashMap()
    /**
     * Event whose session is open. onLogEventSessionStarted sets it, ending the session clears it,
     * and it supplies the event parameters for EVENT_SESSION_ENDED.
     */
    private var activeEvent: Event? = null
    /**
     * When the current event session began; it is read and set back to null when
     * EVENT_SESSION_ENDED reports the duration.
     */
    private var eventStartDate: Date? = null
    /**
     * Start of the app session, used for the APP_SESSION_ENDED duration. track sets it when it is
     * still null, and onStartAnalytics overwrites it on every call.
     */
    private var appStartDate: Date? = null
    /**
     * True between a started and an ended event session. While it is set, a repeated start for the
     * same event returns early, so EVENT_SESSION_STARTED is not sent twice.
     */
    private var eventStarted = false
    /**
     * Whether APP_SESSION_STARTED has been logged for this app session. onLogAction calls
     * onStartAnalytics while this is false, and onStopAnalytics clears it so that the first action
     * after a stop begins a new session.
     */
    private var hasStarted = false
    /**
     * Listener for the user-updated local broadcast. Once prepare has registered it, it stays
     * non-null, which stops later prepare calls from registering a second listener.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Notification counts for the open event session. Both are zeroed when a session starts and
     * reported with EVENT_SESSION_ENDED.
     */
    private var totalUnreadNotifications = 0
    private var tappedUnreadNotifications = 0
    /**
     * Totals for the current app session, keyed by parameter type. track fills them through
     * getTrackedParam, and banner impressions add to them. logAppUpTime reports them and then
     * empties the table. Hashtable rejects null keys and values, so only non-null types and counts
     * are stored.
     */
    private val trackedParamCount: MutableMap<TrackedParameterType, Int> = Hashtable()

    /**
     * To prevent issuing multiple duplicate in order screen view actions
     * we buffer the arguments and compare them to the arguments of the next screen event.
     * If they match, we drop the new action. If they do not match, we fire the old action and store the value.
     */
    private var bufferedPageViewParams: HashMap<String, Any?> = HashMap()
    /**
     * Parameters of the buffered page view. They wait here until a different page view arrives or
     * the app session ends, and the field is null after clearAllPageViewedVariables.
     */
    private var bufferedPageViewParameterMap: TrackedParameterMap? = null

    /**
     * Set to 'true' to track that the next page view came from the event guide menu.  It will be
     * cleared when the value is read.
     */
    val nextPageViewFromMenu = AtomicBoolean(false)
    /**
     * Sync statistics for the open event session. The companion increment and log functions fill
     * them, and onLogEventSessionEnded reports them and then zeroes them.
     */
    private val downSyncDurations: ArrayList<Long> = ArrayList()
    private var downSyncRowChangesCount: Int = 0
    private var downSyncFailureCount: Int = 0
    private var downSyncCount: Int = 0
    private var bigSyncCount: Int = 0

    /**
     * Banner oids shown on the buffered page. addBannerOid caps the list at 20 entries, and it is
     * emptied when that page view is sent.
     */
    private val bannersForCurrentPage: ArrayList<String> by lazy { ArrayList<String>() }

    /**
     * If getSharedTracker returns null, this sets errorOnStartup, which makes track drop every
     * later action. It makes sure a metric id exists and registers the user-update receiver only
     * once. On each broadcast the metric id is computed again from the current user and the
     * tracker is identified again, so the tracker identity follows sign-in changes.
     */
    fun prepare() {
        if (getSharedTracker() == null) {
            CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics")
            errorOnStartup = true
        }
        if (metricId == null) {
            resetMetricId()
        }

        //listen for user updates
        if (receiver == null) {

            // The receiver is registered with the app-wide LocalBroadcastManager, so only
            // in-process broadcasts with the action "com.pelnenix.userUpdated" reach it.
            val localBroadcaster = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    resetMetricId()
                    CCAnalyticsExtentions.updateUser()
                }
            }.also {
                val filter = IntentFilter("com.pelnenix.userUpdated")
                localBroadcaster.registerReceiver(it, filter)
            }
        }
    }

    /**
     * Returns the buffer map, creating an empty one on first use so the caller never gets null.
     * logBufferedPageViewed treats an empty map as nothing to send.
     */
    private fun getBufferedPageViewParameterMap(): TrackedParameterMap {
        bufferedPageViewParameterMap = bufferedPageViewParameterMap ?: TrackedParameterMap()
        return bufferedPageViewParameterMap!!
    }

    /**
     * Sends APP_SESSION_STARTED with FIRST_TIME taken from the argument. It goes through the
     * companion logAction, so onLogAction adds the usual default properties.
     */
    private fun logAppSessionStartedFirstTime(isFirstTime: Boolean) {
        val trackedParameterMap = TrackedParameterMap()
        trackedParameterMap.put(TrackedParameterType.FIRST_TIME, isFirstTime)
        logAction(TrackedActionType.APP_SESSION_STARTED, trackedParameterMap)
    }

    /**
     * Looks up the event by oid and logs nothing when no event matches. The EVENT_OID,
     * EVENT_SHORTNAME, EVENT_FEATURES and TIME_ZONE values set here take precedence over the
     * defaults that onLogAction would fill from the selected or opened event.
     */
    protected fun onLogEventDirectoryMetrics(actionContext: TrackedParameterContext?, action: TrackedActionType?, eventOid: String?) {
        val event = SyncObject.findFirstByOid(Event::class.java, eventOid)
        if (event != null) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, event.getOid())
            trackedParameterMap.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName())
            trackedParameterMap.put(TrackedParameterType.EVENT_FEATURES, event.getFeatures())
            val timeZoneDisplayType = TimeZoneDisplay.getTimeZoneDisplayType(event.getOid())
            trackedParameterMap.put(TrackedParameterType.TIME_ZONE, timeZoneDisplayType)
            if (actionContext != null) {
                trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, actionContext)
            }
            onLogAction(action, trackedParameterMap)
        }
    }

    /**
     * Variant for a lightweight event. It adds the oid, privacy level and preview flag but not the
     * short name or features, so onLogAction still fills EVENT_SHORTNAME from the opened event. A
     * null event leaves only the context and action value in the map, and each of those is skipped
     * when null.
     */
    protected fun onLogEventDirectoryMetrics(actionContext: TrackedParameterContext?,
                                             action: TrackedActionType?,
                                             eventObject: LightWeightEvent?,
                                             actionValue: TrackedParameterValue?) {
        val trackedParameterMap = TrackedParameterMap()
        if (eventObject != null) {
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, eventObject.getOid())
            trackedParameterMap.put(TrackedParameterType.PRIVACY_LEVEL, eventObject.getPrivacyLevelForMetric())
            // The preview flag is sent as the TRUE/FALSE parameter values rather than as a raw
            // Boolean.
            trackedParameterMap.put(TrackedParameterType.PREVIEW, if (eventObject.getIsPreview()) TrackedParameterValue.TRUE else TrackedParameterValue.FALSE)
        }
        if (actionContext != null) {
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT,
                    actionContext)
        }
        if (actionValue != null) {
            trackedParameterMap.put(TrackedParameterType.ACTION,
                    actionValue)
        }
        onLogAction(action, trackedParameterMap)
    }

    /**
     * Builds event parameters from activeEvent, not from the selected event. It returns an empty
     * map when no event session is open.
     */
    fun buildBaseTrackedEventParameters(): TrackedParameterMap {
        val trackedParameterMap = TrackedParameterMap()
        activeEvent?.let {
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, it.getOid())
            trackedParameterMap.put(TrackedParameterType.EVENT_SHORTNAME, it.getShortName())
            trackedParameterMap.put(TrackedParameterType.EVENT_FEATURES, it.getFeatures())
            val timeZoneDisplayType = TimeZoneDisplay.getTimeZoneDisplayType(it.getOid())
            trackedParameterMap.put(TrackedParameterType.TIME_ZONE, timeZoneDisplayType)
        }
        return trackedParameterMap
    }

    /**
     * Builds the parameter map for one page view, and the order matters. The table name and record
     * oid go in first. Every entry of stringValues comes next and can replace them. TYPE goes in
     * last, so the page type always wins over a TYPE carried in stringValues.
     */
    private fun setTrackedParameterMapForPageViewed(
            actionParameter: TrackedParameterType?,
            passedTableName: String?,
            arguments: Bundle?,
            stringValues: TrackedParameterMap?
    ): TrackedParameterMap {
        val parameters = TrackedParameterMap()
        // A table name from the explicit argument, or from listName and listLevel, is preferred.
        // The Bundle's "tableName" entry is used only when both of those give null.
        val tableName = buildTableNameValue(passedTableName, arguments) ?: arguments?.getString("tableName")
        tableName?.let {
            parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName)
        }
        if (arguments != null && arguments.getString("oid") != null) {
            parameters.put(TrackedParameterType.ENTITY_RECORD_OID, arguments.getString("oid"))
        }

        //Add any generic string values sent
        stringValues?.let {
            for ((key, value1) in it.entries) {
                parameters.put(key, value1)
            }
        }
        //Add the page type
        actionParameter?.let { parameters.put(TrackedParameterType.TYPE, actionParameter) }
        return parameters
    }

    /**
     * Safe to call with a null event; it is then ignored.
     */
    fun onLogEventSessionStarted(eventParam: Event?) {
        if (eventParam == null) {
            return
        }

        //When activities call this right in a row you need to take the current event, finish it up and then log a new one.
        val activeEventOid = if (activeEvent?.getOid()?.isNotEmpty() == true) activeEvent?.getOid() else null
        // If a different event's session is open, it is closed first through logEventSessionEnded.
        // That call also clears eventStarted, so the code below starts a fresh session for the new
        // event. An active event with an empty oid counts as no active event.
        if (activeEventOid != null && activeEventOid != eventParam.getOid()) {
            logEventSessionEnded()
        }
        // activeEvent is replaced, and the extension hook gets the oid, even when the same event
        // is started again and the method then returns early.
        activeEvent = eventParam
        CCAnalyticsExtentions.updateEventOid(eventParam.getOid())
        // A repeated start for the same event stops here, so the original start time and
        // notification counters are kept.
        if (eventStarted) {
            return
        }
        eventStarted = true
        // Stores the open time with CCSessionEndFact under this event's oid. The matching
        // logEventSessionEndDuration call is made when the session ends.
        CCSessionEndFact.setEventOpenedTimestamp(eventParam.getOid(), System.currentTimeMillis())
        val trackedParameterMap = TrackedParameterMap()
        eventStartDate = Date()
        totalUnreadNotifications = 0
        tappedUnreadNotifications = 0
        // The action is sent with an empty map. onLogAction then fills in the event from the
        // selected or opened event, not from eventParam.
        onLogAction(TrackedActionType.EVENT_SESSION_STARTED, trackedParameterMap)
    }

    /**
     * Sends EVENT_SESSION_ENDED only when a session is open; otherwise it just clears
     * eventStarted. The summary carries the duration, the notification counts and the sync
     * statistics gathered since the session started.
     */
    protected fun onLogEventSessionEnded() {
        if (eventStarted) {

            // The parameters come from activeEvent, so this must run before activeEvent is cleared
            // below.
            val trackedParameterMap = buildBaseTrackedEventParameters()
            eventStartDate?.let {
                val elapsedTimeInSecondsSinceCreation = DateUtility.getElapsedTimeInSecondsSinceCreation(it, true)
                trackedParameterMap.put(TrackedParameterType.DURATION, elapsedTimeInSecondsSinceCreation)
                eventStartDate = null
            }
            trackedParameterMap.put(TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS, totalUnreadNotifications)
            trackedParameterMap.put(TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS, tappedUnreadNotifications)
            // Sorting lets first and last serve as the minimum and maximum. For example, durations
            // 300, 120 and 450 sort to 120, 300, 450, giving a total of 870, a minimum of 120 and
            // a maximum of 450. With no syncs the total is 0 and the minimum and maximum are left
            // out.
            downSyncDurations.sort()
            trackedParameterMap.put(TrackedParameterType.SYNC_TOTAL_TIME, downSyncDurations.sum())
            trackedParameterMap.put(TrackedParameterType.SYNC_COUNT, downSyncCount)
            trackedParameterMap.put(TrackedParameterType.SYNC_TOTAL_RECORDS, downSyncRowChangesCount)
            trackedParameterMap.put(TrackedParameterType.SYNC_TOTAL_FAILURES, downSyncFailureCount)
            if (downSyncDurations.size > 0) {
                trackedParameterMap.put(TrackedParameterType.SYNC_MIN_TIME, downSyncDurations.first())
                trackedParameterMap.put(TrackedParameterType.SYNC_MAX_TIME, downSyncDurations.last())
            }
            trackedParameterMap.put(TrackedParameterType.SYNC_TOTAL_BIG_SYNCS, bigSyncCount)
            logAction(TrackedActionType.EVENT_SESSION_ENDED, trackedParameterMap)
            // Runs after the action is logged and before activeEvent is cleared, because it reads
            // the oid of the session that just ended.
            CCSessionEndFact.logEventSessionEndDuration(activeEvent?.getOid())
            // Zeroes the sync statistics so the next event session starts from nothing.
            resetDownSyncLogs()
            activeEvent = null
        }
        // Cleared in every case, so a later logEventSessionStarted call for any event begins a new
        // session.
        eventStarted = false
    }

    private fun resetDownSyncLogs() {
        downSyncDurations.clear()
        downSyncRowChangesCount = 0
        downSyncFailureCount = 0
        downSyncCount = 0
        bigSyncCount = 0;
    }

    /**
     * Sends the held page view, if there is one, under currentPageViewMetricAction. The duration
     * is the time since that action's start was stored in eventPageDuration. The start time is
     * removed so it cannot be counted twice. A view whose title is null or "event_extras" is not
     * sent, but its start time is still removed.
     */
    private fun logBufferedPageViewed() {
        val bufferedPageView = getBufferedPageViewParameterMap().ifEmpty { null }
        bufferedPageView?.let {
            val date = eventPageDuration.remove(currentPageViewMetricAction)
            if (date != null) {
                var pageDurationInSeconds = DateUtility.getElapsedTimeInSecondsSinceCreation(date, true)
                bufferedPageView.put(TrackedParameterType.DURATION, pageDurationInSeconds)
            }
            if (currentPageTitle != null && currentPageTitle != "event_extras") {
                // ifEmpty returns the same list when it has entries, so clearing bannerOids after
                // the send empties bannersForCurrentPage for the next page. For example, banners
                // "a" and "b" become "a, b" and add 2 to BANNER_IMPRESSION_COUNT. With no banners,
                // BANNER_OIDS_VIEWED is put as null and 0 is added.
                val bannerOids = bannersForCurrentPage.ifEmpty { null }
                val stringOids = bannerOids?.joinToString()
                bufferedPageView.put(TrackedParameterType.BANNER_OIDS_VIEWED, stringOids)
                incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, bannerOids?.size ?: 0)
                // Goes through onLogAction, so track also adds one to PAGE_VIEWS_COUNT when the
                // action is APP_PAGE_VIEWED or EVENT_PAGE_VIEWED.
                onLogAction(currentPageViewMetricAction, bufferedPageView)
                bannerOids?.clear()
            }

        }
    }

    /**
     * Buffers a page view and sends the one buffered before it. A request whose five arguments
     * equal the buffered ones is dropped, so repeated calls for the same screen produce one
     * action.
     */
    protected fun onPageViewed(actionType: TrackedActionType,
                               type: TrackedParameterType,
                               tableName: String?,
                               arguments: Bundle?,
                               stringValues: TrackedParameterMap?) {
        val pageViewParams = HashMap<String, Any?>()
        pageViewParams["actionType"] = actionType
        pageViewParams["type"] = type
        pageViewParams["tableName"] = tableName
        pageViewParams["arguments"] = arguments
        pageViewParams["stringValues"] = stringValues
        // Comparing the two HashMaps compares each value with its own equals. Bundle does not
        // override equals, so the arguments match only when they are the same Bundle instance or
        // both null.
        if (bufferedPageViewParams.isNotEmpty() && bufferedPageViewParams == pageViewParams) {
            return  // duplicate request
        }

        // The previous page must be sent before the buffer, title and action are replaced, because
        // logBufferedPageViewed reads all of them.
        logBufferedPageViewed()
        bufferedPageViewParameterMap = setTrackedParameterMapForPageViewed(type, tableName, arguments, stringValues)
        // This one page view uses up the menu flag. On tablets the new view gets FROM_MENU. On
        // phones the marker title "event_extras" becomes this view's ACTION_CONTEXT instead.
        if (nextPageViewFromMenu.get()) {
            if (ApplicationDelegate.isTablet()) {
                bufferedPageViewParameterMap?.put(TrackedParameterType.FROM_MENU, true)
            } else {
                currentPageTitle = "event_extras"
            }
            nextPageViewFromMenu.set(false)
        }
        bufferedPageViewParams = pageViewParams
        // currentPageTitle still holds the previous page's title here, so ACTION_CONTEXT records
        // where the user came from. For example, after a page titled "Agenda" the next view gets
        // ACTION_CONTEXT "Agenda", and currentPageTitle then takes the new view's VIEW_TITLE.
        currentPageTitle?.let {
            bufferedPageViewParameterMap?.put(TrackedParameterType.ACTION_CONTEXT, it)
        }
        // If the new view carries no VIEW_TITLE, currentPageTitle becomes null, and
        // logBufferedPageViewed will later skip sending this view.
        currentPageTitle = bufferedPageViewParameterMap?.get(TrackedParameterType.VIEW_TITLE) as String?
        currentPageViewMetricAction = actionType
        // The start time is keyed by action type, so a later view with the same action type
        // overwrites it.
        eventPageDuration[actionType] = Date()
    }

    /**
     * Logs EVENT_EXTERNAL_LINK_VIEWED with the context and URL. The URL is not checked here; the
     * companion logExternalLinkViewed filters the fallback URL before calling.
     */
    protected fun onLogExternalWebPageMetrics(context: TrackedParameterContext,
                                              linkUrl: String?) {
        val trackedParameterMap = buildBaseTrackedParameters(context)
        trackedParameterMap.put(TrackedParameterType.LINK_URL, linkUrl)
        logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, trackedParameterMap)
    }

    /**
     * For a non-empty explicit name, returns its base table name. Otherwise it joins the Bundle's
     * listName and listLevel as "listName-listLevel", so "speakers" and "2" give "speakers-2". It
     * returns null when there is no Bundle or when either value is missing or empty.
     */
    private fun buildTableNameValue(tableName: String?, args: Bundle?): String? {
        return if (tableName != null && !tableName.isEmpty()) {
            EntityMetadata.baseTableNameFor(tableName)

        } else {
            if (args == null) {
                return null
            }
            val listName = args.getString("listName")
            val listLevel = args.getString("listLevel")
            val tableName = "$listName-$listLevel"
            if (listName.isNullOrEmpty() || listLevel.isNullOrEmpty()) {
                return null

            } else {
                return tableName
            }
        }
    }

    /**
     * contactOid goes under a different key for each action: CONTACT_OID for shared, ACCEPTER_OID
     * for accepted and IGNORER_OID for ignored. Any other action is still logged, without contact
     * parameters.
     */
    protected fun onLogContactShare(action: TrackedActionType?, sharerOid: String?, contactOid: String?) {
        val trackedParameterMap = TrackedParameterMap()
        when (action) {
            TrackedActionType.CONTACT_SHARED -> {
                trackedParameterMap.put(TrackedParameterType.SHARER_OID, sharerOid)
                trackedParameterMap.put(TrackedParameterType.CONTACT_OID, contactOid)
            }
            TrackedActionType.CONTACT_ACCEPTED -> {
                trackedParameterMap.put(TrackedParameterType.SHARER_OID, sharerOid)
                trackedParameterMap.put(TrackedParameterType.ACCEPTER_OID, contactOid)
            }
            TrackedActionType.CONTACT_IGNORED -> {
                trackedParameterMap.put(TrackedParameterType.SHARER_OID, sharerOid)
                trackedParameterMap.put(TrackedParameterType.IGNORER_OID, contactOid)
            }
            else -> {}
        }
        logAction(action, trackedParameterMap)
    }

    /**
     * Goes through the companion logDataExport with the contacts export type, which calls
     * onLogDataExport on the shared instance.
     */
    protected fun onLogContactExport(context: TrackedParameterContext, targetCount: Int) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS, context, targetCount)
    }

    /**
     * appendDEGContext runs after ACTION_CONTEXT is set, so when the DEG flag is raised it
     * replaces the passed context and clears the flag. METRIC_ID comes from getMetricId, which
     * computes an id if none is cached.
     */
    private fun onLogDataExport(exportType: TrackedParameterValue, exportContext: TrackedParameterContext, targetCount: Int) {
        val trackedParameterMap = TrackedParameterMap()
        trackedParameterMap.put(TrackedParameterType.TYPE, exportType)
        trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, exportContext)
        trackedParameterMap.put(TrackedParameterType.EXPORT_COUNT, targetCount)
        trackedParameterMap.put(TrackedParameterType.METRIC_ID, getMetricId())
        appendDEGContext(trackedParameterMap)
        logAction(TrackedActionType.EVENT_DATA_EXPORT, trackedParameterMap)
    }

    /**
     * The table name and oid are stored as given. The companion logBookmarkMetrics reduces the
     * table name to its base name before calling this.
     */
    fun onLogBookmarkMetrics(action: TrackedActionType?,
                             context: TrackedParameterContext,
                             tableNameValue: String?,
                             objectOid: String?) {
        val trackedParameterMap = buildBaseTrackedParameters(context)
        trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableNameValue)
        trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, objectOid)
        onLogAction(action, trackedParameterMap)
    }

    /**
     * Every action takes this path. It starts the app session first if needed, then fills defaults
     * without overwriting the caller's values: features and time zone from the selected event, and
     * oid and short name from OpenedEvent. Authentication status, layout and release version are
     * always set, replacing any caller values, and profile visibility is added for signed-in
     * users. A null map is replaced with an empty one.
     */
    internal fun onLogAction(action: TrackedActionType?, trackedParameterMap: TrackedParameterMap?) {
        if (!hasStarted) {
            onStartAnalytics()
        }
        val parameters = trackedParameterMap ?: TrackedParameterMap()
        val userAuthenticated = AuthenticationHelper.isAuthenticated()
        val currentEvent = OpenedEvent()
        val currentEventObject = Event.getSelectedEvent()
        if (currentEventObject != null) {
            if (!parameters.containsKey(TrackedParameterType.EVENT_FEATURES)) {
                parameters.put(TrackedParameterType.EVENT_FEATURES, currentEventObject.getFeatures())
            }
            if (!parameters.containsKey(TrackedParameterType.TIME_ZONE)) {
                // Here the time zone is stored as a lowercase string. The event-based builders
                // store the value returned by getTimeZoneDisplayType as it is.
                val timeZoneDisplayType = TimeZoneDisplay.getTimeZoneDisplayType(currentEventObject.getOid()).toString()
                        .lowercase(Locale.getDefault())
                parameters.put(TrackedParameterType.TIME_ZONE, timeZoneDisplayType)
            }
        }
        if (!parameters.containsKey(TrackedParameterType.EVENT_OID)) {
            // A new OpenedEvent is created on each call. Its oid fills EVENT_OID when the caller
            // gave none, and the same oid is used to check profile visibility.
            parameters.put(TrackedParameterType.EVENT_OID, currentEvent.getOid())
        }
        if (!parameters.containsKey(TrackedParameterType.EVENT_SHORTNAME)) {
            parameters.put(TrackedParameterType.EVENT_SHORTNAME, currentEvent.getShortName())
        }
        parameters.put(TrackedParameterType.AUTHENTICATION_STATUS, userAuthenticated)
        if (userAuthenticated) {
            parameters.put(TrackedParameterType.PROFILE_STATUS, if (User.getInstance().isVisibleOnAttendeeList(currentEvent.getOid())) TrackedParameterValue.PROFILE_STATUS_VISIBLE else TrackedParameterValue.PROFILE_STATUS_HIDDEN)
        }
        if (ApplicationDelegate.isTablet()) {
            parameters.put(TrackedParameterType.LAYOUT, TrackedParameterValue.LAYOUT_TABLET)
        } else {
            parameters.put(TrackedParameterType.LAYOUT,
                    TrackedParameterValue.LAYOUT_MOBILE)
        }
        parameters.put(TrackedParameterType.RELEASE_VERSION, getReleaseVersion())
        track(action, parameters.toJSON())
    }

    /**
     * Returns null without sending when startup failed or no tracker exists. Otherwise it counts
     * the action, sends it under action.toString() and returns the same props. It sets
     * appStartDate on the first tracked action if onStartAnalytics has not set it. The method is
     * open so a subclass can replace the sending step.
     */
    protected open fun track(action: TrackedActionType?, props: JSONObject?): JSONObject? {
        if (errorOnStartup) {
            return null
        }
        if (appStartDate == null) {
            setAppStartDate(Date())
        }
        var retVal: JSONObject? = null
        getSharedTracker()?.let {
            // Counting happens only when a tracker is present, so dropped actions do not change
            // the session totals.
            incrementTrackedParameterCount(action)
            retVal = props
            it.track(action.toString(), props)
        }
        return retVal
    }

    /**
     * Synchronized so that concurrent first actions log APP_SESSION_STARTED only once. It resets
     * appStartDate on every call, even when the session has already started. Without a metric id
     * or tracker it returns with hasStarted still false, so the next action tries again.
     */
    @Synchronized
    protected fun onStartAnalytics() {
        setAppStartDate(Date())
        if (metricId == null) {
            return
        }
        getSharedTracker() ?: return
        if (!hasStarted) {
            // hasStarted is set before logging because the log call re-enters onLogAction, which
            // would otherwise call this method again.
            hasStarted = true
            logAppSessionStartedFirstTime(PreferencesHelper.getIsFirstLoad())
        }
    }

    /**
     * Ends the app session. The buffered page view and the APP_SESSION_ENDED summary go out first,
     * then any open event session is ended, and then the tracker is flushed. It does nothing if
     * startup failed.
     */
    private fun onStopAnalytics() {
        if (errorOnStartup) {
            return
        }
        logAppUpTime()
        if (activeEvent != null) {
            onLogEventSessionEnded()
        }
        getSharedTracker()?.flush()
        //to trigger start on first event after
        hasStarted = false
    }

    private fun setAppStartDate(date: Date?) {
        appStartDate = date
    }

    /**
     * Sends APP_SESSION_ENDED with the app duration and the session counters, and the order
     * matters. The buffered page view is sent before the page state is cleared, so its page-view
     * and banner counts are included. FIRST_TIME is read before it is set to false, and the counts
     * are copied before they are reset.
     */
    fun logAppUpTime() {
        val parameters = TrackedParameterMap()

        //log out the last pageview so we can send it
        logBufferedPageViewed()
        clearAllPageViewedVariables()
        parameters.put(TrackedParameterType.FIRST_TIME, PreferencesHelper.getIsFirstLoad())
        appStartDate?.let {
            val elapsedTimeInSecondsSinceCreation = DateUtility.getElapsedTimeInSecondsSinceCreation(it, true)
            parameters.put(TrackedParameterType.DURATION, elapsedTimeInSecondsSinceCreation)
        }
        // Each counter is reported, and a counter with nothing recorded this session is reported
        // as 0.
        parameters.put(TrackedParameterType.PAGE_VIEWS_COUNT, trackedParamCount.getOrElse(TrackedParameterType.PAGE_VIEWS_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.CONTACT_SHARED_COUNT, trackedParamCount.getOrElse(TrackedParameterType.CONTACT_SHARED_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.NOTES_TAKEN_COUNT, trackedParamCount.getOrElse(TrackedParameterType.NOTES_TAKEN_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.SCHEDULED_ITEM_COUNT, trackedParamCount.getOrElse(TrackedParameterType.SCHEDULED_ITEM_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.BOOKMARK_COUNT, trackedParamCount.getOrElse(TrackedParameterType.BOOKMARK_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.REMINDER_COUNT, trackedParamCount.getOrElse(TrackedParameterType.REMINDER_COUNT) { 0 } as Int)
        parameters.put(TrackedParameterType.BANNER_IMPRESSION_COUNT, trackedParamCount.getOrElse(TrackedParameterType.BANNER_IMPRESSION_COUNT) { 0 } as Int)
        PreferencesHelper.setIsFirstLoad(false)
        // Copies every accumulated count into the map and then empties the table, so the next app
        // session starts from zero.
        setTrackedParameterCounts(parameters)
        logAction(TrackedActionType.APP_SESSION_ENDED, parameters)
    }

    /**
     * Drops the buffered page view without sending it, along with its title, its action and all
     * stored page start times.
     */
    private fun clearAllPageViewedVariables() {
        bufferedPageViewParameterMap = null
        bufferedPageViewParams.clear()
        currentPageTitle = null
        currentPageViewMetricAction = null
        eventPageDuration.clear()
    }

    /**
     * Maps an action to the session counter it increments. Actions not listed return null and are
     * not counted.
     */
    private fun getTrackedParam(actionType: TrackedActionType?): TrackedParameterType? {
        return when (actionType) {
            TrackedActionType.EVENT_BOOKMARK_SCHEDULE_ITEM -> TrackedParameterType.BOOKMARK_COUNT
            TrackedActionType.CONTACT_SHARED,
            TrackedActionType.CONTACT_ACCEPTED,
            TrackedActionType.CONTACT_IGNORED,
            TrackedActionType.CONTACT_VIEWED -> TrackedParameterType.CONTACT_SHARED_COUNT
            TrackedActionType.EVENT_NOTE_TAKEN -> TrackedParameterType.NOTES_TAKEN_COUNT
            TrackedActionType.APP_PAGE_VIEWED,
            TrackedActionType.EVENT_PAGE_VIEWED -> TrackedParameterType.PAGE_VIEWS_COUNT
            TrackedActionType.EVENT_REMINDER_SET -> TrackedParameterType.REMINDER_COUNT
            TrackedActionType.EVENT_SCHEDULE_ITEM -> TrackedParameterType.SCHEDULED_ITEM_COUNT
            else -> null
        }
    }

    /**
     * Adds one to the action's counter when the action has one.
     */
    private fun incrementTrackedParameterCount(actionType: TrackedActionType?) {
        val type: TrackedParameterType? = getTrackedParam(actionType)
        type?.let { trackedParamType: TrackedParameterType -> incrementTrackedParameterCount(trackedParamType, 1) }
    }

    /**
     * Adds countToAdd to the current count, starting from 0. For example, a
     * BANNER_IMPRESSION_COUNT of 3 plus a page with 2 banners becomes 5.
     */
    private fun incrementTrackedParameterCount(type: TrackedParameterType, countToAdd: Int) {
        trackedParamCount[type] = trackedParamCount.getOrElse(type) { 0 } + countToAdd
    }

    private fun setTrackedParameterCounts(dataMap: TrackedParameterMap) {
        dataMap.putAll(trackedParamCount)
        trackedParamCount.clear()
    }

    @SuppressLint("SwitchIntDef")
    private fun onUpdateOrientation(rotation: Int) {
        val orientation: String?
        orientation = when (rotation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                "Portrait"
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                "Landscape"
            }
            else -> {
                null
            }
        }
        registerOrientationSuperProperty(orientation)
    }

    /**
     * Registers the orientation as a super property sent with each metric event,
     * or unregisters it when no orientation is given.
     */
    private fun registerOrientationSuperProperty(valueOrientation: String?) {
        if (getSharedTracker() == null) {
            return
        }
        if (valueOrientation.isNullOrEmpty()) {
            getSharedTracker()?.unregisterSuperProperty("Orientation")
            return
        }

        // If put throws, the error is logged and the object is still passed to
        // registerSuperProperties without the value.
        val bundle = JSONObject()
        try {
            bundle.put("Orientation", valueOrientation)
        } catch (er: JSONException) {
            CCLogger.error(TAG, "registerOrientationSuperProperty: ", "failed to register variable properties", er)
        }
        getSharedTracker()?.registerSuperProperties(bundle)
    }

    @Synchronized
    protected fun addBannerOid(bannerOid: String) {
        val bannersList = bannersForCurrentPage
        if (bannersList.size < 20) bannersList.add(bannerOid)
    }

    /**
     * Counts for the open event session; onLogEventSessionStarted zeroes both.
     */
    protected fun onIncrementTotalUnreadNotifications() {
        totalUnreadNotifications++
    }

    fun onIncrementTappedUnreadNotifications() {
        tappedUnreadNotifications++
    }

    /**
     * Holds the single instance and the tracker state shared across the process. Most public
     * logging goes through these functions.
     */
    companion object {
        val TAG = "AnalyticsEngine"

        /**
         * The single engine used by every companion function, created on first access.
         */
        val instance: AnalyticsEngine by lazy { AnalyticsEngine() }
        /**
         * Read when the companion is initialized, so ApplicationDelegate must already have a
         * context before anything here is first used.
         */
        private val applicationContext: Context = ApplicationDelegate.getContext()
        /**
         * Created by the first getSharedTracker call and then reused.
         */
        @JvmField
        protected var sharedTracker: SharedTracker? = null
        /**
         * Identity sent to the tracker. A null value means resetMetricId or getMetricId must
         * compute it.
         */
        private var metricId: String? = null
        /**
         * Release string from resources, loaded on first use.
         */
        private var releaseVersion: String? = null

        //Set when the tracker could not be set up; disables tracking
        private var errorOnStartup = false

        /**
         * One-shot flag. A caller raises it before an action, and the next appendDEGContext call
         * uses it and clears it.
         */
        @set:JvmStatic
        var isActionFromDEG = false
        /**
         * Registers the app oid, short name, smallest screen width in dp and language as super
         * properties on a new tracker. If building the JSON fails, errorOnStartup is set and every
         * later track call is dropped.
         */
        protected fun registerSuperProperties(sharedTracker: SharedTracker) {
            val appOid = applicationContext.getString(R.string.cc_application_oid)
            val appShortName = applicationContext.getString(R.string.app_display_name)
            try {
                val configuration = applicationContext.resources.configuration
                val extras = JSONObject()
                extras.put("app_oid", appOid)
                extras.put("app_short_name", appShortName)
                extras.put("Smallest Screen Width DP", configuration.smallestScreenWidthDp)
                extras.put("Language", getLanguageProperty())
                sharedTracker.registerSuperProperties(extras)
            } catch (er: JSONException) {
                errorOnStartup = true
                val error = String.format(
                        "Error registering super properties. appOid = %s, appShortName = %s. Error message = %s", appOid, appShortName, er.localizedMessage)
                CCLogger.error(TAG, "registerSuperProperties", error, er)
            }
        }

        /**
         * Loads the value from resources when the cached value is null or empty.
         */
        private fun getReleaseVersion(): String? {
            if (releaseVersion.isNullOrEmpty()) {
                releaseVersion = applicationContext.getString(R.string.cc_release_version)
            }
            return releaseVersion
        }

        /**
         * Clears the cached value and loads it again at once.
         */
        @JvmStatic
        fun resetReleaseVersion() {
            releaseVersion = null
            getReleaseVersion()
        }

        /**
         * Takes the user's metric id unless DataMigrationManager reports that a database recopy is
         * needed, and falls back to the device id when the result is empty. Either way, the result
         * is passed to both identify and identifyPeople on the tracker.
         */
        @JvmStatic
        fun resetMetricId() {
            metricId = null
            if (!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
                val user = User.getInstance()
                metricId = user.getMetricId()
            }
            // Without a user metric ID the device ID is used. Either one is sent to identify.
            if (metricId.isNullOrEmpty()) {
                metricId = PreferencesHelper.getDeviceId()
            }
            getSharedTracker()?.also {
                it.identify(metricId)
                it.identifyPeople(metricId)
            }
        }

        /**
         * AUTH_SOURCE is the title of the buffered page and is left out for logout or when there
         * is no title. A sign-in also puts AUTH_PROVIDER with a null value.
         */
        @JvmStatic
        fun logAuthMetrics(value: TrackedParameterValue) {
            val actionStat = TrackedActionType.ACCOUNT_AUTH
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.AUTH_ACTION, value)
            if (value != TrackedParameterValue.AUTH_ACTION_LOGOUT) {
                instance.currentPageTitle?.let { sourceValue ->
                    trackedParameterMap.put(TrackedParameterType.AUTH_SOURCE, sourceValue)
                }
            }
            if (value == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
                trackedParameterMap.put(TrackedParameterType.AUTH_PROVIDER, null)
            }
            logAction(actionStat, trackedParameterMap)
        }

        @JvmStatic
        fun logEventDirectoryMetrics(actionContext: TrackedParameterContext?,
                                     action: TrackedActionType?,
                                     eventOid: String?) {
            instance.onLogEventDirectoryMetrics(actionContext,
                    action,
                    eventOid
            )
        }

        @JvmStatic
        fun logEventDirectoryMetrics(
                actionContext: TrackedParameterContext?,
                action: TrackedActionType?,
                eventObject: LightWeightEvent?,
                actionValue: TrackedParameterValue?) {
            instance.onLogEventDirectoryMetrics(actionContext,
                    action,
                    eventObject,
                    actionValue
            )
        }

        /**
         * Same fields as the instance builder, taken from the given event instead of activeEvent;
         * returns an empty map for null.
         */
        private fun buildBaseTrackedEventParameters(eventObj: Event?): TrackedParameterMap {
            val parameters = TrackedParameterMap()
            if (eventObj != null) {
                parameters.put(TrackedParameterType.EVENT_OID, eventObj.getOid())
                parameters.put(TrackedParameterType.EVENT_SHORTNAME, eventObj.getShortName())
                parameters.put(TrackedParameterType.EVENT_FEATURES, eventObj.getFeatures())
                val timeZoneDisplayType = TimeZoneDisplay.getTimeZoneDisplayType(eventObj.getOid())
                parameters.put(TrackedParameterType.TIME_ZONE, timeZoneDisplayType)
            }
            return parameters
        }

        /**
         * Starts a map that holds only ACTION_CONTEXT.
         */
        protected fun buildBaseTrackedParameters(context: TrackedParameterContext): TrackedParameterMap {
            val parameters = TrackedParameterMap()
            parameters.put(TrackedParameterType.ACTION_CONTEXT, context)
            return parameters
        }

        /** Safe to call with a null event; it is then ignored. */
        @JvmStatic
        fun logEventSessionStarted(event: Event?) {
            instance.onLogEventSessionStarted(event)
        }

        @JvmStatic
        fun logEventSessionEnded() {
            instance.onLogEventSessionEnded()
        }

        @JvmStatic
        fun pageViewed(actionType: TrackedActionType,
                       type: TrackedParameterType,
                       tableName: String?,
                       arguments: Bundle?,
                       stringValues: TrackedParameterMap?
        ) {
            // Hands onPageViewed to the work helper under the name "AnalyticsPageViewed" instead
            // of running it directly in the caller.
            work("AnalyticsPageViewed") {
                instance.onPageViewed(actionType, type, tableName, arguments, stringValues)
            }
        }

        @JvmStatic
        fun logEventDrawerOpened() {
            // Logs only when a page view is buffered; that page's TYPE becomes the ACTION_CONTEXT
            // of EVENT_EXTRAS_OPENED.
            instance.bufferedPageViewParameterMap?.let { pageViewedMap ->
                val trackedParameterMap = TrackedParameterMap()
                val pageType = pageViewedMap[TrackedParameterType.TYPE]
                trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, pageType)
                logAction(TrackedActionType.EVENT_EXTRAS_OPENED, trackedParameterMap)
            }
        }

        fun logEmbeddedVideoMetrics(context: TrackedParameterContext,
                                    tableName: String?,
                                    objectOid: String?) {
            val trackedParameterMap = TrackedParameterMap()
            // The CLICKED action type is stored as the ACTION parameter value, and
            // EVENT_VIDEO_ACTION is the action that is sent.
            trackedParameterMap.put(TrackedParameterType.TYPE, TrackedParameterValue.VIDEO_TYPE_EMBEDDED)
            trackedParameterMap.put(TrackedParameterType.ACTION, TrackedActionType.CLICKED)
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, context)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, objectOid)
            logAction(TrackedActionType.EVENT_VIDEO_ACTION, trackedParameterMap)
        }

        @JvmStatic
        fun logWebcastMetrics(context: TrackedParameterContext, liveUrl: String?, activityOid: String?) {
            // Only http or https URLs are logged, so a null or other-scheme URL sends nothing.
            if (URLUtil.isHttpUrl(liveUrl) || URLUtil.isHttpsUrl(liveUrl)) {
                val trackedParameterMap = TrackedParameterMap()
                trackedParameterMap.put(TrackedParameterType.LIVE_URL, liveUrl)
                trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities")
                trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, activityOid)
                trackedParameterMap.put(TrackedParameterType.ACTION, TrackedActionType.WEBCAST_OPENED)
                trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, context)
                logAction(TrackedActionType.EVENT_VIRTUAL_ROOM_ACTION, trackedParameterMap)
            }
        }

        @JvmStatic
        fun logExternalWebPageMetrics(context: TrackedParameterContext, linkUrl: String?) {
            instance.onLogExternalWebPageMetrics(
                    context,
                    linkUrl
            )
        }

        @JvmStatic
        fun logExternalLinkViewed(context: TrackedParameterContext, primaryUrl: String?, fallbackUrl: String?) {
            if (!primaryUrl.isNullOrEmpty()) {
                logExternalWebPageMetrics(context, primaryUrl)
                return
            }
            if (URLUtil.isHttpUrl(fallbackUrl) ||
                    URLUtil.isHttpsUrl(fallbackUrl)
            ) {
                logExternalWebPageMetrics(context, fallbackUrl)
            }
        }

        /**Contact related methods*/
        @JvmStatic
        fun logContactShare(action: TrackedActionType?, sharerOid: String?, contactOid: String?) {
            instance.onLogContactShare(
                    action,
                    sharerOid,
                    contactOid
            )
        }

        @JvmStatic
        fun logContactExport(context: TrackedParameterContext, targetCount: Int) {
            instance.onLogContactExport(
                    context,
                    targetCount
            )
        }

        /** Note export from My Notes */
        @JvmStatic
        fun logNoteExport(targetCount: Int) {
            // Uses the My Notes context; the overload below takes the context from the caller.
            logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES, TrackedParameterContext.ACTION_CONTEXT_MY_NOTES, targetCount)
        }

        /** Note export from the given context */
        fun logNoteExport(context: TrackedParameterContext, targetCount: Int) {
            logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES, context, targetCount)
        }

        @JvmStatic
        fun logCalendarExport(targetCount: Int) {
            logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE, targetCount)
        }

        /**
         * Routes through the shared instance so that the export builder can stay private there.
         */
        private fun logDataExport(exportType: TrackedParameterValue, exportContext: TrackedParameterContext, targetCount: Int) {
            instance.onLogDataExport(
                    exportType,
                    exportContext,
                    targetCount
            )
        }

        @JvmStatic
        fun logEventLaunchItemSelectedMetrics(launchItem: LaunchItem?) {
            // A null launch item logs nothing; only its display name is sent.
            if (launchItem == null) {
                return
            }
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ENTITY_TITLE, launchItem.getDisplayName())
            logAction(TrackedActionType.EVENT_ITEM_SELECTED, trackedParameterMap)
        }

        /**
         * Detail-page maps always use the detail context plus the table name and oid.
         */
        protected fun buildBaseTrackedParametersDetailPage(tableNameValue: String?, objectOid: String?): TrackedParameterMap {
            val parameters = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL)
            parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, tableNameValue)
            parameters.put(TrackedParameterType.ENTITY_RECORD_OID, objectOid)
            return parameters
        }

        @JvmOverloads
        @JvmStatic
        fun logDetailPageMetrics(actionType: TrackedActionType, tableNameValue: String?, objectOid: String?, parameterValue: String? = null) {
            val trackedParameterMap = buildBaseTrackedParametersDetailPage(tableNameValue, objectOid)
            // A rating tap stores the value under RATING_VALUE; every other action stores it under
            // ENTITY_VALUE.
            val type: TrackedParameterType = when (actionType) {
                TrackedActionType.EVENT_RATING_TAPPED -> TrackedParameterType.RATING_VALUE
                else -> TrackedParameterType.ENTITY_VALUE
            }
            trackedParameterMap.put(type, parameterValue)
            logAction(actionType, trackedParameterMap)
        }

        @JvmStatic
        fun logDetailPageAttachmentViewedMetrics(tableNameValue: String?, objectOid: String?, attachmentInfo: Asset?) {
            // ASSET_OID is added only when an attachment is given.
            val trackedParameterMap = buildBaseTrackedParametersDetailPage(tableNameValue, objectOid)
            attachmentInfo?.let { trackedParameterMap.put(TrackedParameterType.ASSET_OID, it.getOid()) }
            logAction(TrackedActionType.EVENT_ATTACHMENT_VIEWED, trackedParameterMap)
        }

        fun logNoteTakingMetrics(context: TrackedParameterContext, tableNameValue: String?, objectOid: String?, noteBody: String?) {
            val trackedParameterMap = buildBaseTrackedParameters(context)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableNameValue)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, objectOid)
            // Only the word count of the note body is sent, not the text itself.
            trackedParameterMap.put(TrackedParameterType.WORD_COUNT, StringUtility.getWordCount(noteBody))
            logAction(TrackedActionType.EVENT_NOTE_TAKEN, trackedParameterMap)
        }

        fun logBookmarkMetrics(action: TrackedActionType?, context: TrackedParameterContext, tableNameValue: String?, objectOid: String?) {
            // Reduces the table name to its base name; a null name stays null.
            val tableName: String? = tableNameValue?.let { EntityMetadata.baseTableNameFor(it) }
            instance.onLogBookmarkMetrics(action, context, tableName, objectOid)
        }

        @JvmStatic
        fun logBannerTap(action: TrackedActionType?, bannerOid: String?) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.BANNER_OID, bannerOid)
            // Adds the DEG context if the flag is raised, which also clears the flag.
            appendDEGContext(trackedParameterMap)
            logAction(action, trackedParameterMap)

        }

        @JvmStatic
        fun logEventReminderSet(actionContext: TrackedParameterContext?, action: TrackedParameterValue?,
                                reminderOffset: String?, entityTableName: String,
                                entityOid: String) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, actionContext)
            trackedParameterMap.put(TrackedParameterType.ACTION, action)
            trackedParameterMap.put(TrackedParameterType.REMINDER_TIME_OFFSET, reminderOffset)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName)
            logAction(TrackedActionType.EVENT_REMINDER_SET, trackedParameterMap)
        }

        @JvmStatic
        fun logPushEvent(urlString: String?, eventOid: String, eventShortName: String) {
            // The URL parameter is added only when the URL is non-empty, and the has-URL flag is
            // sent as TRUE/FALSE either way.
            val hasURL = !urlString.isNullOrEmpty()
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_HAS_URL, if (hasURL) TrackedParameterValue.TRUE else TrackedParameterValue.FALSE)
            if (hasURL) trackedParameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_URL, urlString)
            trackedParameterMap.put(TrackedParameterType.EVENT_OID, eventOid)
            trackedParameterMap.put(TrackedParameterType.EVENT_SHORTNAME, eventShortName)
            logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, trackedParameterMap)
        }


        @JvmStatic
        fun logEventLocationNavigated(mapName: String?, locationOid: String?, locationName: String?) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.MAP_TYPE, mapName)
            trackedParameterMap.put(TrackedParameterType.LOCATION_OID, locationOid)
            trackedParameterMap.put(TrackedParameterType.LOCATION_NAME, locationName)
            logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, trackedParameterMap)
        }

        @JvmStatic
        fun logAppointment(scheduleItem: ScheduleItem?, context: TrackedParameterContext) {
            logAppointment(scheduleItem, null, context)
        }

        @JvmStatic
        fun logAppointment(invitee: ScheduleItemInvitee?, actionMetricContext: TrackedParameterContext) {
            //Get the schedule item, then log it with its invitee count.
            val item = invitee ?: return
            // Logs through two callbacks: the invitee gives its schedule item, then that item
            // gives its invitee count, and only then is logEventScheduleItem called. Nothing is
            // logged when the invitee or schedule item is null.
            item.getAssociatedScheduleItem { scheduleItem ->
                logAppointment(scheduleItem, item, actionMetricContext)
            }
        }

        internal fun logAppointment(scheduleItem: ScheduleItem?, invitee: ScheduleItemInvitee?, actionMetricContext: TrackedParameterContext) {
            // Always logs as an entity item with the created action, using the invitee count from
            // the callback.
            if (scheduleItem == null) {
                return
            }
            scheduleItem.getInviteeCount { inviteeCount ->
                logEventScheduleItem(actionMetricContext,
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED,
                        inviteeCount,
                        scheduleItem)
            }
        }

        @JvmStatic
        fun logEventScheduleItem(context: TrackedParameterContext,
                                 type: TrackedParameterValue,
                                 action: TrackedParameterValue,
                                 inviteeCount: Int,
                                 scheduleItem: ScheduleItem) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, context)
            trackedParameterMap.put(TrackedParameterType.TYPE, type)
            trackedParameterMap.put(TrackedParameterType.ACTION, action)
            trackedParameterMap.put(TrackedParameterType.INVITEES, inviteeCount)
            // The table name and record oid are added only for entity items whose table name is
            // non-empty.
            if (type == TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY) {
                val typedEntity = scheduleItem
                val entityTableName = typedEntity.getEntityTableName()
                entityTableName?.let {
                    val item = if (it.isNotEmpty()) typedEntity else null
                    if (item != null) {
                        trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, typedEntity.getEntityTableName())
                        trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, typedEntity.getEntityRecordOid())
                    }
                }
            }
            logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, trackedParameterMap)
        }

        @JvmStatic
        fun logSessionEnrollmentAction(
                context: TrackedParameterContext,
                operation: String,
                capacityType: String?,
                sessionOid: String
        ) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(
                    TrackedParameterType.TYPE, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY)
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, context)
            // Only the exact string "register" counts as created; any other operation counts as
            // canceled. INVITEES is always 0 here.
            val value =
                    if (operation == "register") {
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED
                    } else {
                        TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED
                    }
            trackedParameterMap.put(TrackedParameterType.ACTION, value)
            trackedParameterMap.put(TrackedParameterType.MODIFIER, capacityType)
            trackedParameterMap.put(TrackedParameterType.INVITEES, 0)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities")
            logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, trackedParameterMap)
        }

        @JvmStatic
        fun logSessionEnrollmentRequestError(
                errorType: String?,
                operation: String,
                sessionCapacityType: String,
                sessionOid: String
        ) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ACTION, operation)
            trackedParameterMap.put(TrackedParameterType.CAPACITY, sessionCapacityType)
            // A null error type is sent as "UnknownError".
            trackedParameterMap.put(TrackedParameterType.REASON, errorType ?: "UnknownError")
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities")
            logAction(TrackedActionType.SESSION_RESERVATION_ERROR, trackedParameterMap)
        }

        fun logDialogAction(type: String, action: String, table: String, value: String) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ACTION, action)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, table)
            trackedParameterMap.put(TrackedParameterType.TYPE, type)
            trackedParameterMap.put(TrackedParameterType.VALUE, value)
            logAction(TrackedActionType.EVENT_DIALOG_ACTION, trackedParameterMap)
        }

        @JvmStatic
        fun logEventFilterApplied(tableName: String?, isBookmarked: Boolean, speakerCount: Int, trackCount: Int, tagCount: Int) {
            // Lists which filters are active. For example, bookmarked with 2 speakers, 0 tracks
            // and 1 tag gives the bookmarked, speaker and tag values in that order.
            val appliedFilters = JSONArray()
            if (isBookmarked) {
                appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_BOOKMARKED)
            }
            if (speakerCount > 0) {
                appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_SPEAKER)
            }
            if (trackCount > 0) {
                appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TRACK)
            }
            if (tagCount > 0) {
                appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TAG)
            }
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName)
            trackedParameterMap.put(TrackedParameterType.BOOKMARKED, isBookmarked)
            trackedParameterMap.put(TrackedParameterType.SPEAKER_COUNT, speakerCount)
            trackedParameterMap.put(TrackedParameterType.TRACK_COUNT, trackCount)
            trackedParameterMap.put(TrackedParameterType.TAG_COUNT, tagCount)
            trackedParameterMap.put(TrackedParameterType.APPLIED_FILTERS, appliedFilters)
            logAction(TrackedActionType.EVENT_FILTER_APPLIED, trackedParameterMap)
        }

        @JvmStatic
        fun logEventPhotoViewed(tableName: String?, entityOid: String?, assetOid: String?) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid)
            trackedParameterMap.put(TrackedParameterType.ASSET_OID, assetOid)
            logAction(TrackedActionType.EVENT_PHOTO_VIEWED, trackedParameterMap)
        }

        @JvmStatic
        fun logEventMessageSent(messagesSent: Int, recipientCount: Int) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.MESSAGES_SENT, messagesSent)
            trackedParameterMap.put(TrackedParameterType.RECIPIENT_COUNT, recipientCount)
            logAction(TrackedActionType.EVENT_MESSAGE_END, trackedParameterMap)
        }

        fun logLiveQAAction(params: TrackedParameterMap) {
            // Changes the caller's map in place before logging.
            appendDEGContext(params)
            logAction(TrackedActionType.LIVE_QA_ACTION, params)
        }

        @JvmStatic
        fun logEventSurveyAction(event: Event?, survey: Survey, rootEntityOid: String?, rootEntityTableName: String?) {
            // A null event leaves the event fields out, so onLogAction fills them from the
            // selected or opened event.
            val trackedParameterMap = buildBaseTrackedEventParameters(event)
            trackedParameterMap.put(TrackedParameterType.TYPE, survey.getSurveyType())
            trackedParameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SURVEY_ACTION_OPEN)
            trackedParameterMap.put(TrackedParameterType.CORE_SURVEY_ID, survey.getCventSurveyId())
            trackedParameterMap.put(TrackedParameterType.SURVEY_OID, survey.getOid())
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, rootEntityOid)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, rootEntityTableName)
            appendDEGContext(trackedParameterMap)
            logAction(TrackedActionType.EVENT_SURVEY_ACTION, trackedParameterMap)
        }

        @JvmStatic
        fun logEventTagTappedAction(metricContext: TrackedParameterContext, tagText: String, entityTableName: String, entityRecordOid: String) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, metricContext)
            trackedParameterMap.put(TrackedParameterType.TAG_NAME, tagText)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid)
            logAction(TrackedActionType.EVENT_TAG_TAPPED, trackedParameterMap)
        }

        @JvmStatic
        fun logEventAlertAction(alertType: TrackedParameterValue, action: TrackedParameterValue, oid: String, table: String) {
            val trackedParameterMap = TrackedParameterMap()
            trackedParameterMap.put(TrackedParameterType.ALERT_TYPE, alertType)
            trackedParameterMap.put(TrackedParameterType.ACTION, action)
            trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, oid)
            trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, table)
            logAction(TrackedActionType.EVENT_ALERT_ACTION, trackedParameterMap)
        }

        /**
         * When the flag is raised, this overwrites any ACTION_CONTEXT already in the map and then
         * clears the flag, so it applies to one action only.
         */
        fun appendDEGContext(params: TrackedParameterMap) {
            if (isActionFromDEG) {
                params.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE)
                isActionFromDEG = false
            }
        }

        @JvmStatic
        fun startAnalytics() {
            instance.onStartAnalytics()
        }

        @JvmStatic
        fun stopAnalytics() {
            instance.onStopAnalytics()
        }

        /**
         * The tracker token is read from resources.
         */
        protected fun tokenForCurrentEnvironment(): String {
            return applicationContext.getString(R.string.metrics_token)
        }

        /**
         * Synchronized so that concurrent callers create only one tracker. The new tracker gets
         * its super properties before it is stored and returned.
         */
        @Synchronized
        fun getSharedTracker(): SharedTracker? {
            if (sharedTracker == null) {
                val token = tokenForCurrentEnvironment()
                val mixpanelAPI = MixpanelAPI.getInstance(applicationContext, token, false)
                val tracker = MixpanelSharedTracker(mixpanelAPI)
                registerSuperProperties(tracker)
                sharedTracker = tracker
            }
            return sharedTracker
        }

        /**
         * Returns the default locale as a lowercase "language-country" value, or "unknown"
         * when no language is set.
         */
        fun getLanguageProperty(): String {
            // Produces a lowercase "language-country" value. For example, "en" with "US" gives
            // "en-us", "en" with no country gives "en", and an empty language gives "unknown".
            val local = Locale.getDefault()
            var language = local.language
            return if (language.isNullOrEmpty()) {
                "unknown"
            } else {
                val country = Locale.getDefault().country
                if (!country.isNullOrEmpty()) {
                    language += "-$country"
                }
                language.lowercase(Locale.US)
            }
        }

        @JvmStatic
        fun updateOrientation(configuration: Configuration) {
            // Passes the configuration's orientation constant, which becomes the Orientation super
            // property or removes it.
            instance.onUpdateOrientation(configuration.orientation)
        }

        @JvmStatic
        fun getMetricId(): String? {
            // Computes the id on first use, so the result is the user's metric id or the device
            // id.
            if (metricId == null) {
                resetMetricId()
            }
            return metricId
        }

        @JvmStatic
        fun logBannerOid(bannerOid: String) {
            // Records a banner shown on the buffered page; it is reported when that page view is
            // sent.
            instance.addBannerOid(bannerOid)
        }

        fun incrementTotalUnreadNotifications() {
            instance.onIncrementTotalUnreadNotifications()
        }

        @JvmStatic
        fun incrementTappedUnreadNotifications() {
            instance.onIncrementTappedUnreadNotifications()
        }

        @JvmStatic
        fun incrementBigSyncCount() {
            // These sync counters and the durations below collect on the instance until the event
            // session ends and reports them.
            instance.let {
                ++it.bigSyncCount
            }
        }

        @JvmStatic
        fun incrementDownSyncCount() {
            instance.let {
                ++it.downSyncCount
            }
        }

        fun incrementDownSyncFailureCount() {
            instance.let {
                ++it.downSyncFailureCount
            }
        }

        fun logSyncRowChanges(changeCount: Int) {
            instance.let {
                it.downSyncRowChangesCount += changeCount
            }

        }

        fun logDownSyncDuration(duration: Long) {
            // Durations are stored as given; the session-end summary reports their total, minimum
            // and maximum.
            instance.downSyncDurations.add(duration)
        }

        @JvmStatic
        fun setNextPageViewFromMenu(value: Boolean) {
            // Raises or clears the flag that the next onPageViewed call uses up.
            instance.nextPageViewFromMenu.set(value)
        }

        @JvmStatic
        fun isNextPageViewFromMenu(): AtomicBoolean {
            return instance.nextPageViewFromMenu
        }

        @JvmOverloads
        @JvmStatic
        fun logAction(action: TrackedActionType?, trackedParameterMap: TrackedParameterMap?, event: Event? = null) {
            // A null map is replaced with an empty one. An event argument puts its oid and short
            // name before onLogAction runs, so the defaults there are not applied.
            val parameterMap = trackedParameterMap ?: TrackedParameterMap()
            event?.let {
                parameterMap.put(TrackedParameterType.EVENT_OID, it.getOid())
                parameterMap.put(TrackedParameterType.EVENT_SHORTNAME, it.getShortName())
            }
            instance.onLogAction(action, parameterMap)
        }
    }
}
