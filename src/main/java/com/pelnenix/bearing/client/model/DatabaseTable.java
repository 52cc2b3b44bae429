/*
 * Marks a class, at type level only, with the name of the table it is stored in. Runtime retention
 * keeps the annotation readable by reflection while the app runs.
 */
package com.pelnenix.bearing.client.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database table a SyncObject subclass is stored in. Read by reflection
 * (SyncObject.getTableName, EntityMetadata.tableNameForClass).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {
    /**
     * Has no default, so every use of the annotation must name a table.
     */
    String tableName();
}
