package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Observer
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Parent class for displaying event lists.
 */
@ExperimentalCoroutinesApi
abstract class BaseEventListFragment : BaseEventDirectoryLoaderFragment() {

    /**
     * When true, this overrides the temporary-user check in allEventsMyEventsChoice.
     */
    var showOnlyMyEvents: Boolean = false

    val allEventsMyEventsChoice: Int
        get() {
            if (showOnlyMyEvents) {
                return MyEventsFilterListener.FILTER_MY_EVENTS
            }

            // A temporary user sees the transient variant of the all-events filter instead of
            // FILTER_ALL_EVENTS.
            return if (User.getInstance().isTemp) {
                MyEventsFilterListener.FILTER_ALL_TRANSIENT
            }  else {
                MyEventsFilterListener.FILTER_ALL_EVENTS
            }
        }

    /**
     * All the logic here pulling live data from EventGateway.
     */
    override fun createLoader(): Loader<List<Any>> {
        return object: AsyncTaskLoader<List<Any>>(context as Context) {

            lateinit var eventGateway: EventGateway
            lateinit var observer: Observer<List<Event>>

            fun deleteEvent(event: LightWeightEvent) {
                // This runs in GlobalScope on IO, so the deletion continues after the loader is
                // stopped or reset.
                GlobalScope.launch(Dispatchers.IO) {
                    (SyncObject.findFirstByOid(Event::class.java, event.oid) as? Event).apply {
                        EventRemovalTask(event.oid).removeEvent()

                        User.getInstance().clearEventProfile(event.oid)
                        SurveyRespondentAccessToken.clearRespondentForEvent(event.oid)

                        PreferencesHelper.deleteLocalSharedPreferenceForEvent(event.oid)

                        this?.delete()
                    }
                }
            }

            override fun onStartLoading() {
                forceLoad()
                eventGateway = EventGateway.GlobalEventGateway(context)
            }

            override fun stopLoading() {
                super.stopLoading()
                // observeForever is not bound to a lifecycle, so the observer must be removed by
                // hand on stop.
                eventGateway.allEvents.removeObserver(observer)
            }

            /**
             * This returns as soon as the observer is registered. Rows arrive later through the
             * observer callbacks.
             */
            override fun loadInBackground(): MutableList<Any>? = runBlocking {
                val result: MutableList<Any> = mutableListOf()
                handleEventDirectoryMetricsInteraction(getMetricContext())

                observer = Observer {
                    // A null or empty emission adds no rows but still signals a content change.
                    if (it != null && it.isNotEmpty()) {
                        val mapped = it.map {
                            LightWeightEvent(it).apply {
                                deleteListener =
                                    object: OnDeleteListener<LightWeightEvent> {
                                        override fun onDelete(item: LightWeightEvent) {
                                            deleteEvent(item)
                                        }
                                    }
                            }
                        }.sortedDescending()
                        // Each emission appends to the list returned by loadInBackground rather
                        // than replacing its contents.
                        result.addAll(mapped)
                    }

                    // While started, AsyncTaskLoader turns this into a new load. Otherwise it only
                    // records that content changed.
                    onContentChanged()
                }
                eventGateway.allEvents.observeForever(observer)
                result
            }

            override fun onReset() {
                super.onReset()
                // This is removed again on reset, in case the loader is reset without being
                // stopped first.
                eventGateway.allEvents.removeObserver(observer)
            }
        }
    }

    abstract fun getMetricContext(): TrackedParameterContext?
}

/**
 * Unlike the loader's version, this clears nothing when no stored Event exists. The caller
 * suspends until all steps finish on Default.
 */
@VisibleForTesting
suspend fun deleteEvent(event: LightWeightEvent) {
    withContext(Dispatchers.Default) {
        val oid = event.oid
        val storedEvent = SyncObject.findFirstByOid(Event::class.java, oid) as Event? ?: return@withContext
        EventRemovalTask(oid).removeEvent()

        User.getInstance().clearEventProfile(oid)
        SurveyRespondentAccessToken.clearRespondentForEvent(oid)

        PreferencesHelper.deleteLocalSharedPreferenceForEvent(oid)

        // The stored row is deleted only after its removal task, profile, token and preferences
        // are cleared.
        storedEvent.delete()
    }
}
