/*
 * Lists the server environments and parses a configured name into one of them, with a few short
 * aliases.
 */
package com.pelnenix.util;

import java.util.Locale;

/**
 * The server environment a build talks to (R.string.cc_environment).
 */
public enum Environment {
    DEVELOPMENT,
    QA,
    STAGING,
    HOTFIX,
    PRODUCTION;

    /**
     * Case-insensitive; null for null or an unknown name.
     */
    public static Environment fromString(String name) {
        if (name == null) {
            return null;
        }
        // Trimming and uppercasing with Locale.US makes " prod " and "Prod" match alike. A fixed
        // locale keeps the result the same on devices set to languages whose uppercase rules
        // differ.
        String key = name.trim().toUpperCase(Locale.US);
        for (Environment environment : values()) {
            if (environment.name().equals(key)) {
                return environment;
            }
        }
        // Aliases are checked after the exact names: "DEV" gives DEVELOPMENT, and "PROD" or
        // "RELEASE" give PRODUCTION.
        if (key.equals("DEV")) {
            return DEVELOPMENT;
        }
        if (key.equals("PROD") || key.equals("RELEASE")) {
            return PRODUCTION;
        }
        return null;
    }
}
