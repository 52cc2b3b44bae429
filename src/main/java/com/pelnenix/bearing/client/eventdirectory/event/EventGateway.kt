/*
 * Exposes the stored events as LiveData that loads only while it has active observers. Becoming
 * active registers a content observer on the events URI and loads once, each change notification
 * reloads, and becoming inactive unregisters the observer. Loads run on one background thread
 * shared by all gateways and are delivered through postValue.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.AppContentProvider
import java.util.concurrent.Executors

/**
 * Source of the events stored on the device, as LiveData that follows changes of the events table.
 */
abstract class EventGateway {

    abstract val allEvents: LiveData<List<Event>>

    /**
     * The events of the app database (every stored event, public or not); reloaded whenever the
     * events table changes while observed.
     */
    class GlobalEventGateway(context: Context) : EventGateway() {
        private val appContext = context.applicationContext

        override val allEvents: LiveData<List<Event>> = object : LiveData<List<Event>>() {
            private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    load()
                }
            }

            override fun onActive() {
                // The true flag also reports changes to URIs below the events URI. The observer's
                // main-thread handler means onChange arrives on that thread and only queues a
                // load.
                appContext.contentResolver.registerContentObserver(AppContentProvider.getEventsUri(), true, observer)
                load()
            }

            override fun onInactive() {
                appContext.contentResolver.unregisterContentObserver(observer)
            }

            private fun load() {
                LOADER.execute {
                    // postValue hands the list to the main thread; if several loads finish before
                    // it runs, observers see only the last list.
                    postValue(Event.getEvents(null, true))
                }
            }
        }
    }

    companion object {
        private val LOADER = Executors.newSingleThreadExecutor()
    }
}
