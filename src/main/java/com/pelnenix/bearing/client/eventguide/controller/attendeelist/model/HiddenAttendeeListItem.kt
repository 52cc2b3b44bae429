/*
 * Holds one shared AttendeeListItem, built from a Builder with no setter calls.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

object HiddenAttendeeListItem {
    @JvmField
    val instance: AttendeeListItem = AttendeeListItem.Builder().build()
}
