/*
 * Creates random UUID-based object ids and checks that an id is a non-empty token of ASCII
 * letters, digits, hyphens and underscores.
 */
package com.pelnenix.util;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Makes and checks object ids (oids). New local ids are random UUID strings; ids from the server
 * may be any token of letters, digits, '-' and '_'.
 */
public final class OidGenerator {
    private static final Pattern VALID_OID = Pattern.compile("[A-Za-z0-9_\\-]+");

    private OidGenerator() {
    }

    public static String generateOidString() {
        // The standard 36-character UUID form uses only hex digits and hyphens, so generated ids
        // always pass isValidOid.
        return UUID.randomUUID().toString();
    }

    public static boolean isValidOid(String oid) {
        return oid != null && !oid.isEmpty() && VALID_OID.matcher(oid).matches();
    }
}
