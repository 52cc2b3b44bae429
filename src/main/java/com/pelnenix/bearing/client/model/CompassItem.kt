/*
 * Extension functions that save compass items locally and push changes to the notes sharing hub.
 * createOrUpdate saves with the "C" updater tag, warns when offline, then adds or updates through
 * the hub depending on whether an oid existed on entry. update applies a server response's oid and
 * zulu dates, and deleteWork removes the row and tells the hub only for notes. Each background
 * operation runs in a work block named after the action and item, and returns its Job.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import java.text.ParseException
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject

/*
 * Save the item locally, then add it to the notes hub when it has no oid yet,
 * otherwise send it as an update
 * */
fun CompassItem.createOrUpdate(): Job {
    return work("createOrUpdate:$shareType:$oid") {
        // Captured before saving, so the choice between add and update reflects the item as it was
        // on entry.
        val isCreate = oid.isNullOrEmpty()
        try {
            updatedBy = "C"
            save()
        } catch (e: Exception) {
            CCLogger.error(
                TAG, "onSave",
                "Error saving compass item to database. " +
                        "compassItem = ${this@createOrUpdate}. Error message = ${e.localizedMessage}", e
            )
        }

        // Being offline only shows a toast; the hub add or update is still attempted.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SocialSharingHandler.showOfflineToast(this@createOrUpdate)
        }

        if (isCreate) {
            NotesSharingHubHandler.add(this@createOrUpdate)
        } else {
            NotesSharingHubHandler.update(this@createOrUpdate)
        }
    }
}

@Throws(JSONException::class, ParseException::class)
fun CompassItem.update(result: JSONObject) {
    // Null when the response has no oid, and that null is still passed to updateWithNewOid.
    val oid = when {
            result.has("oid") -> result.getString("oid")
            else -> null
        }

    //always use the returned ZULU dates instead of client created dates
    val zuluDateFormat = DateUtility.ZULU_DATE_FORMATTER
    // Dates are replaced only when the response carries them; a malformed value throws
    // ParseException before the oid is applied.
    when {
        result.has("created_at") -> {
            createdAt = zuluDateFormat.parse(
                result.getString("created_at")
            )
        }
    }

    when {
        result.has("updated_at") -> {
            updatedAt = zuluDateFormat.parse(
                result.getString("updated_at")
            )
        }
    }

    updateWithNewOid(oid)
}

fun CompassItem.deleteWork(): Job {
    return work("Delete:$oid") {
        val rowsDeleted: Long = delete()

        val logMsg = String.format("rowsDeleted = %s", rowsDeleted)
        CCLogger.log(TAG, "deleteItem", logMsg)

        // The hub is told only when at least one row was removed and the share type is NOTE;
        // valueOf throws IllegalArgumentException for a name that is not a ShareType constant.
        if (rowsDeleted > 0L && CompassItem.ShareType.valueOf(shareType) == CompassItem.ShareType.NOTE) {
            NotesSharingHubHandler.deleteItem(this@deleteWork)
        }
    }
}

private const val TAG = "CompassItemKt"

val CompassItem.urlType: CompassUriBuilder.UrlType?
    get() = when (shareType) {
        CompassItem.ShareType.NOTE.name -> {
            CompassUriBuilder.UrlType.V3_NOTES_URL
        }
        else -> null
    }
