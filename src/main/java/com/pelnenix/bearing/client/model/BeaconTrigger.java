/*
 * Classifies a beacon trigger URL by the action it leads to, using Type.typeForUri, which checks
 * the scheme first and, for the nx scheme, the authority.
 */
package com.pelnenix.bearing.client.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A beacon trigger's action kinds, told apart by the trigger's URL: a web page (http/https),
 * a detail page (nx://detail) or a message (nx://beaconNotification).
 */
public final class BeaconTrigger {

    /**
     * The class holds only the nested enum, so it is never instantiated.
     */
    private BeaconTrigger() {
    }

    public enum Type {
        WEB("web"),
        DETAIL("detail"),
        MESSAGE("message"),
        UNKNOWN("unknown");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @NonNull
        public static Type typeForUri(@Nullable Uri uri) {
            if (uri == null || uri.getScheme() == null) {
                return UNKNOWN;
            }
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return WEB;
            }
            if ("nx".equals(scheme) && "detail".equals(uri.getAuthority())) {
                return DETAIL;
            }
            if ("nx".equals(scheme) && "beaconNotification".equals(uri.getAuthority())) {
                return MESSAGE;
            }
            return UNKNOWN;
        }
    }
}
