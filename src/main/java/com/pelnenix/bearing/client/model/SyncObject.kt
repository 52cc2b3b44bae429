/*
 * Finds the first row of a sync type linked to a given entity table and record, returning null
 * when either key is null.
 */
package com.pelnenix.bearing.client.model

/**
 * The row of [type] attached to the entity record [oid] of [tableName] (its
 * entity_table_name / entity_record_oid columns), or null.
 */
fun <T : SyncObject> getRelatedObject(type: Class<T>, tableName: String?, oid: String?): T? {
    if (tableName == null || oid == null) return null
    return SyncObject.findFirstByCriteria(type, "entity_table_name = ? AND entity_record_oid = ?", tableName, oid)
}
