/*
 * Names the oid and table that social data is attached to.
 */
package com.pelnenix.bearing.client.model;

/**
 * An entity that social data (shares, check-ins, notes) can be attached to.
 */
public interface ISocialData {
    String getSocialDataEntityOid();

    String getSocialDataEntityTableName();
}
