/*
 * Lists past events the same way as the current-and-future list. It differs only in using
 * window=past, a PastEventsListAsyncTaskLoader, its own loader id and the past metric context.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.loader.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Fragment for displaying a list of past events.
 */
@ExperimentalCoroutinesApi
class PastEventsListFragment: BaseEventListFragment() {

    /** Create a custom url for past API call */
    fun getFirstPageUrl(): String {
        baseEventDirectoryUrl.apply {
            // With query "expo", the parameters added are hidden=true&search=expo&window=past, on
            // top of whatever the base URL already holds.
            if (!query.isNullOrEmpty()) {
                appendQueryParameter("hidden", "true")
                appendQueryParameter("search", query)
            }
            appendQueryParameter("window", "past")
        }.let {
            return it.toString()
        }


    }

    override fun createLoader(): Loader<List<Any>> {
        return PastEventsListAsyncTaskLoader(context, getFirstPageUrl())
    }

    override fun getLoaderId(): Int {
        // This id keeps the past loader separate from the current-and-future loader, which uses a
        // different resource id.
        return R.id.cc_ed_past_loader
    }

    override fun getMetricContext(): TrackedParameterContext? {
        // A query makes this tab report the same search context as the current-and-future tab.
        if (!query.isNullOrEmpty()) {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH
        }
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST
    }

}
