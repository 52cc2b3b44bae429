/*
 * Lists current and upcoming events. It builds a first-page URL from the base directory URL and
 * hands it to a CurrentAndFutureEventsListAsyncTaskLoader. It reports a search metric context when
 * a query is set, and the current-and-future context otherwise.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Fragment for displaying a list of current/upcoming events.
 */
@ExperimentalCoroutinesApi
class CurrentAndFutureEventsListFragment: BaseEventListFragment() {

    /** Create a custom url for current events API call */
    fun getFirstPageUrl(): String {
        baseEventDirectoryUrl.apply {
            // A non-empty query adds hidden=true and search=<query> before window=current. A null
            // or empty query appends only the window parameter.
            if (!query.isNullOrEmpty()) {
                appendQueryParameter("hidden", "true")
                appendQueryParameter("search", query)
            }
            appendQueryParameter("window", "current")
        }.let {
            return it.toString()
        }
    }

    override fun createLoader(): Loader<List<Any>> {
        return CurrentAndFutureEventsListAsyncTaskLoader(context, getFirstPageUrl())
    }

    override fun getLoaderId(): Int {
        return R.id.cc_ed_current_and_future_loader
    }

    override fun getMetricContext(): TrackedParameterContext? {
        // The search context takes precedence over the time window whenever a query is set.
        if (!query.isNullOrEmpty()) {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        }
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE
    }

}
