/*
 * Loads the viewable launch items once, at construction, and exposes them by index for data
 * binding. fetchData runs the query on the IO dispatcher, inside a Main-dispatcher coroutine tied
 * to a private Job. It then calls notifyChange so that bound views call getData again.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.BaseObservable
import com.pelnenix.bearing.client.eventguide.more.MoreListItemViewModel
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class QuickLinksViewModel : BaseObservable(), CoroutineScope {

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() {
            return Dispatchers.Main + job
        }

    private var data: List<LaunchItem> = emptyList()

    init {
        fetchData()
    }

    fun getData(index: Int): MoreListItemViewModel? {
        // Returns null for any index at or past the list size, including every index before
        // loading finishes; with three items, getData(3) is null.
        return if (data.size <= index) {
            null
        } else {
            MoreListItemViewModel.newInstance(data[index])
        }
    }

    private fun fetchData() {
        launch {
            data = withContext(Dispatchers.IO) {
                LaunchItem.getAllViewableItems()
            }
            notifyChange()
        }
    }
}
