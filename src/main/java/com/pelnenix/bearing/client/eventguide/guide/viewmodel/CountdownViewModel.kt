/*
 * Counts down to a start date for data binding: startTimer measures the time from now to
 * startDate, in the selected event's zone or else the default zone, and runs a one-second
 * CountDownTimer. Each tick splits the remaining milliseconds into days, hours, minutes and
 * seconds, stores them as strings with plural labels, and calls notifyChange so bound views
 * refresh. stopTimer cancels the timer and onFinish zeroes the fields; either one lets startTimer
 * begin again.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import android.os.CountDownTimer
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.guide.util.getToday
import com.pelnenix.bearing.client.model.Event
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class CountdownViewModel(startDate: Date?): BaseObservable() {
    private var startDate: Date?
    private var timer: MyCountDownTimer? = null
    private var millisUntilStart: Long = -1

    @get:Bindable
    var days = ""
        private set

    @get:Bindable
    var hours = ""
        private set

    @get:Bindable
    var minutes = ""
        private set

    @get:Bindable
    var seconds = ""
        private set

    @get:Bindable
    var daysLabel = ""
        private set

    @get:Bindable
    var hoursLabel = ""
        private set

    @get:Bindable
    var minutesLabel = ""
        private set

    @get:Bindable
    var secondsLabel = ""
        private set

    init {
        this.startDate = null
        if (startDate != null) {
            this.startDate = startDate
            startTimer()
        }
    }

    fun startTimer() {
        // Returns when there is no start date or while a timer is running, so two timers never
        // update the same fields.
        if (startDate == null || timer != null) {
            return
        }
        val timeZone: TimeZone? = Event.getSelectedEventTimeZone()
        val now: Long = when {
            timeZone != null -> getToday(timeZone).getTimeInMillis()
            else -> getToday(TimeZone.getDefault()).getTimeInMillis()
        }
        millisUntilStart = (startDate?.time ?: now) - now
        // A start date at or before now starts no timer, and the fields keep their current values,
        // which are empty strings if nothing has ticked.
        if (millisUntilStart > 0) {
            timer = MyCountDownTimer(millisUntilStart, 1000)
            timer?.start()
        }
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            millisUntilStart = millisUntilFinished
            // Example: 90,061,000 ms gives 1 day, leaving 3,661,000; then 1 hour, leaving 61,000;
            // then 1 minute and 1 second.
            val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
            var remainder = millisUntilFinished - TimeUnit.DAYS.toMillis(days)
            val hours = TimeUnit.MILLISECONDS.toHours(remainder)
            remainder -= TimeUnit.HOURS.toMillis(hours)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(remainder)
            remainder -= TimeUnit.MINUTES.toMillis(minutes)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(remainder)
            update(days.toInt(), hours.toInt(), minutes.toInt(), seconds.toInt())
        }

        override fun onFinish() {
            // Clearing the timer lets a later startTimer call create a new one.
            timer = null
            millisUntilStart = -1
            update(0, 0, 0, 0)
        }

        private fun update(days: Int, hours: Int, minutes: Int, seconds: Int) {
            val resources = ApplicationDelegate.getContext().resources

            this@CountdownViewModel.days = "$days"
            this@CountdownViewModel.hours = "$hours"
            this@CountdownViewModel.minutes = "$minutes"
            this@CountdownViewModel.seconds = "$seconds"
            // Quantity strings pick the singular or plural label from each count.
            this@CountdownViewModel.daysLabel = resources.getQuantityString(R.plurals.timestamp_day, days)
            this@CountdownViewModel.hoursLabel = resources.getQuantityString(R.plurals.timestamp_hour, hours)
            this@CountdownViewModel.minutesLabel = resources.getQuantityString(R.plurals.timestamp_minute, minutes)
            this@CountdownViewModel.secondsLabel = resources.getQuantityString(R.plurals.timestamp_second, seconds)
            notifyChange()
        }
    }
}
