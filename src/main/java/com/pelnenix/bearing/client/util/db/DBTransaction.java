/*
 * Callback for one unit of work: the helper passes in the open connection after beginning a
 * transaction and uses the returned boolean to decide whether to commit.
 */
package com.pelnenix.bearing.client.util.db;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;

/**
 * Work run by {@link DatabaseQueryHelper#executeInTransaction}: return true to commit, false (or
 * throw) to roll back.
 */
public abstract class DBTransaction {
    public abstract boolean runWithDb(@NonNull SQLiteDatabaseHolder db) throws DatabaseException;
}
