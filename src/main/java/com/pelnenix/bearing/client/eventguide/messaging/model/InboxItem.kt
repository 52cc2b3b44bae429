package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import org.json.JSONException

class InboxItem(val message: Message) : Comparable<InboxItem> {
    /**
     * Stays null until the background lookup below finishes, so readers must handle null.
     */
    var attendees: List<Attendee>? = null

    init {
        //fix this so that we can return values from here.
        work("get attendee for inbox item") {
            val currentAttendeeOid = User.getInstance().oid
            val attendees = SyncObject.findByCriteria(Attendee::class.java, "messaging_id", message.getOtherOids(currentAttendeeOid))
            this@InboxItem.attendees = attendees.sortedBy { it.fullNameWithSuffix() }
        }
    }

    override fun compareTo(other: InboxItem): Int {
        try {
            val thisDate = message.sendDate
            val otherDate = other.message.sendDate

            // Later send dates sort first, giving newest-first order; a JSONException while
            // reading dates makes the items compare equal.
            if (thisDate > otherDate) {
                return -1
            } else if (thisDate < otherDate) {
                return 1
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "compareTo", "Comparison failed.", e)
        }

        return 0
    }

    companion object {
        private val TAG = InboxItem::class.java.simpleName
    }
}
