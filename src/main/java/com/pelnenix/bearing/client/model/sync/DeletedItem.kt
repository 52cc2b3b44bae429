/*
 * Deletes local records named by server-side deletion entries. It resolves the model class from
 * the table name, then runs table-specific cleanup for each record it deleted.
 */
package com.pelnenix.bearing.client.model.sync

import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.net.objectiveresource.ClassUtility

/**
 * Given a list of deleted items from the remote server and a string representing a particular
 * table in our local DB, delete the associated record and perform any necessary cleanup on other
 * dependent tables in our local DB.
 */
fun batchDeleteLocalItems(items: List<DeletedItem>, entityTableName: String) {
    if (items.isEmpty()) return

    val classType = ClassUtility.classWithRelativeString(ClassUtility.modelClassNameForTableName(entityTableName))
    if (classType != null) {
        for (deletedItem in items) {
            // Records not found locally are skipped, so already-removed or never-synced items
            // cause no error.
            val objectInstance = SyncObject.findFirstByOid(classType, deletedItem.entityRecordOid) ?: continue
            objectInstance.delete()

            // Only "activities" has cleanup, and its records are cast to Session after delete()
            // has already run.
            when(entityTableName) {
                // Perform any necessary cleanup
                "activities" -> deletedItem.cleanupDependentItemsActivity(objectInstance as Session)
                else -> { }
            }
        }
    }
}
