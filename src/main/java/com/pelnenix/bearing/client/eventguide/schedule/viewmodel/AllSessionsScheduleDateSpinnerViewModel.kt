package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.net.Uri

import androidx.annotation.Keep

import com.pelnenix.bearing.client.model.Event

/**
 * Date spinner of the full session schedule: one row per event day from `<event>/schedule_dates`.
 */
@Keep
open class AllSessionsScheduleDateSpinnerViewModel(
    event: Event,
    spinnerUri: Uri,
    observedUri: Uri?
) : ScheduleDateSpinnerViewModel(event, spinnerUri, observedUri)
