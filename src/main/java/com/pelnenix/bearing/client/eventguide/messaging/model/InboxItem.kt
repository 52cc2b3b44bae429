/*
 * Wraps one message as an inbox entry that sorts newest first by send date and resolves the
 * message's other participants to attendees sorted by full name.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import org.json.JSONException

class InboxItem(val message: Message) : Comparable<InboxItem> {
    /**
     * Looked up on first read, so the inbox never binds a conversation before its attendees are known.
     */
    val attendees: List<Attendee>? by lazy {
        val currentAttendeeOid = User.getInstance().oid
        // Matches attendees on messaging_id against the message's participant oids, excluding the
        // current user's oid.
        SyncObject.findByCriteria(Attendee::class.java, "messaging_id", message.getOtherOids(currentAttendeeOid))
            .sortedBy { it.fullNameWithSuffix() }
    }

    override fun compareTo(other: InboxItem): Int {
        try {
            val thisDate = message.sendDate
            val otherDate = other.message.sendDate

            // A later send date sorts first, so a 10:00 item compared with a 09:00 item returns
            // -1.
            if (thisDate > otherDate) {
                return -1
            } else if (thisDate < otherDate) {
                return 1
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "compareTo", "Comparison failed.", e)
        }

        // Equal dates, or a send date that throws JSONException, compare as equal.
        return 0
    }

    companion object {
        private val TAG = InboxItem::class.java.simpleName
    }
}
