/*
 * Supplies a cursor of date rows for a schedule date spinner, one row per day of the event.
 * loadDateRangeData queries spinnerUri on the IO dispatcher, reshapes the rows through
 * setupCursorWithEventRange, then passes them to deliverResult on the main thread, which closes
 * the cursor it replaces. A content change or a broadcast of the schedule-items-changed action
 * reloads with force only when the current user's ident differs from the one captured at the last
 * load. The held cursor is closed when the view model is cleared.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import androidx.annotation.UiThread
import androidx.lifecycle.ObservedViewModel
import androidx.lifecycle.viewModelScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Language
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.getStringOrEmpty
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

abstract class ScheduleDateSpinnerViewModel constructor(
    internal val event: Event,
    internal val spinnerUri: Uri,
    observedUri: Uri?
) : ObservedViewModel<Cursor>(observedUri) {
    /**
     * Ident of the user at the last reload, with a null ident stored as empty.
     */
    private var userIdent = ""

    fun loadDateRangeData(forceReload: Boolean) {
        // Reloads when nothing has been delivered yet, when either content-change flag is set, or
        // when forced; otherwise the cached cursor is delivered again.
        if (shouldReload(forceReload)) {
            contentChanged = false
            // Captured before the coroutine starts so that later comparisons refer to the user
            // this query was made for.
            userIdent = User.getInstance().ident.orEmpty()
            viewModelScope.launch(Dispatchers.IO) {
                val cursor = ApplicationDelegate.getContext().contentResolver.query(spinnerUri, null, null, null, null)
                val processedCursor = setupCursorWithEventRange(cursor, event)

                // The queried cursor is no longer needed once it has been replaced
                if (processedCursor !== cursor) {
                    cursor?.close()
                }

                withContext(Dispatchers.Main) {
                    deliverResult(processedCursor)
                }
            }
        } else {
            deliverResult(data)
        }
    }

    @UiThread
    override fun deliverResult(result: Cursor?) {
        // Redelivering the same cursor, as the cached path does, must not close it; any other open
        // predecessor is closed off the main thread.
        data?.let {
            val oldCursor = it
            if (oldCursor !== result && !oldCursor.isClosed) {
                viewModelScope.launch(Dispatchers.IO) {
                    oldCursor.close()
                }
            }
        }

        super.deliverResult(result)
    }

    override fun onContentChanged() {
        super.onContentChanged()

        // Reload the schedule if logged in user changed.
        if (User.getInstance().ident != userIdent) {
            loadDateRangeData(true)
        }
    }

    override fun getBroadcastIntentFilter(): IntentFilter {
        return IntentFilter("com.pelnenix.schedule.scheduleItemsChanged")
    }

    override fun onCleared() {
        super.onCleared()
        data?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
    }

    override fun onBroadcastReceived(context: Context, intent: Intent) {
        super.onBroadcastReceived(context, intent)
        onContentChanged()
    }

    private fun shouldReload(forceReload: Boolean): Boolean {
        // With enableReloadWhenContentChanged set, every call reloads even without a force flag.
        return data == null || enableReloadWhenContentChanged || contentChanged || forceReload
    }

    companion object {
        /**
         * Joda pattern giving week-based year, month, day of month and numeric day of week, so
         * keys sort and stay unique per day.
         */
        const val DATE_KEY_FORMAT = "YYYY MM dd e"

        @JvmStatic
        fun setupCursorWithEventRange(cursor: Cursor?, event: Event): Cursor {
            val timeZone =
                DateTimeZone.forTimeZone(TimeZoneDisplay.getPreferredTimeZone(event))
            var startDate = LocalDate(event.startDatetime, timeZone)
            // The count includes both ends, so an event starting and ending on the same day gives
            // one date.
            val dateCount =
                Days.daysBetween(startDate, LocalDate(event.endDatetime, timeZone)).days + 1

            // For events over seven days, or with no query result, the queried rows are kept if
            // there are any. For example, a ten-day event returns the queried cursor unchanged.
            // Otherwise the result is a single row holding the start date key.
            if (cursor == null || dateCount > 7) {
                if (cursor != null && cursor.count > 0) {
                    return cursor
                }
                return MatrixCursor(arrayOf("_id", "display_text")).apply {
                    addRow(arrayOf(1, startDate.formatAsDateKey()))
                }
            } else {
                val beforeEventText =
                    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event)
                val afterEventText =
                    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event)
                // Marker rows are recognised only by matching the localized text in the first or
                // last row.
                val hasExtraDatesBegin = cursor.count > 0 && cursor.moveToFirst() &&
                        beforeEventText == cursor.getStringOrEmpty("display_text")
                val hasExtraDatesEnd = cursor.count > 0 && cursor.moveToLast() &&
                        afterEventText == cursor.getStringOrEmpty("display_text")

                val matrixCursor =
                    MatrixCursor(arrayOf("_id", "display_text"))
                // Row ids run consecutively. A three-day event with both markers yields ids 0 for
                // the before row, 1 to 3 for the dates and 4 for the after row.
                var i = 0
                if (hasExtraDatesBegin) {
                    i = 1
                    matrixCursor.addRow(arrayOf(0, beforeEventText))
                }
                for (j in 0 until dateCount) {
                    matrixCursor.addRow(arrayOf(i, startDate.formatAsDateKey()))
                    startDate = startDate.plusDays(1)
                    i++
                }
                if (hasExtraDatesEnd) {
                    matrixCursor.addRow(arrayOf(i, afterEventText))
                }
                return matrixCursor
            }
        }

        /**
         * Formats the date in Language.defaultLocale rather than the device locale.
         */
        internal fun LocalDate.formatAsDateKey(): String =
            this.toString(DATE_KEY_FORMAT, Language.defaultLocale)
    }
}
