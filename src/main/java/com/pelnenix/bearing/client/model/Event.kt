/*
 * Adds per-event preference access, an appointment-mode check and date lookups to Event.
 * Preferences delegate to PreferencesHelper keyed by the event's oid, and dates are read through
 * getAsString. The plain-call and extension-receiver forms forward to the same implementations, so
 * either style reaches identical storage.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.helper.PreferencesHelper

/**
 * This will set the preference for this event under the given key.
 * @param key   the name of the preference
 * @param value The value to store
 */
fun Event.setBooleanPreference(key: String, value: Boolean) {
  PreferencesHelper.setBooleanPreferenceForEvent(this.oid, key, value)
}

/**
 * This will load the preference for this event under the given key.
 * @param   key The name of the preference
 * @return  The boolean value of the key
 */
fun Event.getBooleanPreference(key: String): Boolean {
  return PreferencesHelper.getBooleanPreferenceForEvent(oid, key)
}

/**
 * Returns whether the event uses core appointments, rather than our custom appointments.
 * @return  True if the event uses core (external) appointments.
 */
fun useCoreAppointments(event: Event?): Boolean {
  // The null-safe call yields null for a null event, which never equals "external", so a null
  // event reports false.
  return "external" == event?.appointmentMode
}

/** Plain-call forms of the functions above (some callers use one form, some the other). */
@JvmName("setBooleanPreferenceForEvent")
fun setBooleanPreference(event: Event, key: String, value: Boolean) = event.setBooleanPreference(key, value)

@JvmName("getBooleanPreferenceForEvent")
fun getBooleanPreference(event: Event, key: String): Boolean = event.getBooleanPreference(key)

@JvmName("useCoreAppointmentsOf")
fun Event?.useCoreAppointments(): Boolean = useCoreAppointments(this)

val Event.startDateString: String?    get() = getAsString("start_date")
val Event.endDateString: String?      get() = getAsString("end_date")

/**
 * The date keys and the datetime keys are separate fields, each read independently.
 */
val Event.startDateTimeString: String? get() = getAsString("start_datetime")
val Event.endDateTimeString: String? get() = getAsString("end_datetime")
