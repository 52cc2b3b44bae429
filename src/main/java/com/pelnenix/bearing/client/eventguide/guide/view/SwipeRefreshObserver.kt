/*
 * Mirrors an observable boolean onto a SwipeRefreshLayout's progress spinner whenever the flag
 * reports a change.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelnenix.util.coroutines.work
import com.pelnenix.util.coroutines.Dispatchers

class SwipeRefreshObserver(
    private val boundFlag: ObservableBoolean,
    private val swipeRefreshLayout: SwipeRefreshLayout
) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        work(
            "swipe refresh progress spinner update",
            Dispatchers.Main
        ) {
            // The flag is read inside the work block rather than at callback time, and the
            // property id is ignored.
            swipeRefreshLayout.isRefreshing = boundFlag.get()
        }
    }
}
