package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.google.common.base.Predicate;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the parsed aggregate items that are real changes: the server named the item's oid and
 * the local copy is missing or differs from it.
 */
public class LastUpdatePredicate implements Predicate<SyncObject> {

    /**
     * Model type used to look up the local copy of an item by its oid.
     */
    private final Class<? extends SyncObject> modelClass;
    /**
     * Copied into a HashSet for constant-time lookups; a null list becomes an empty set, so then
     * every item is rejected.
     */
    private final Set<String> serverOids;

    public LastUpdatePredicate(Class<? extends SyncObject> modelClass, List<String> serverOids) {
        this.modelClass = modelClass;
        this.serverOids = serverOids == null ? new HashSet<String>() : new HashSet<>(serverOids);
    }

    @Override
    public boolean apply(SyncObject item) {
        // Items without an oid, or with an oid the server did not list, are never treated as
        // changes.
        if (item == null || item.getOid() == null || !serverOids.contains(item.getOid())) {
            return false;
        }
        SyncObject local = SyncObject.findFirstByOid(modelClass, item.getOid());
        // True when there is no local row yet or the local row differs from the parsed one.
        return local == null || !local.sameAs(item);
    }
}
