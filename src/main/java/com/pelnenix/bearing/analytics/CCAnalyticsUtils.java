/*
 * Stateless helper, reached through its single INSTANCE, that turns plural content type names into
 * singular ones.
 */
package com.pelnenix.bearing.analytics;

public final class CCAnalyticsUtils {

    public static final CCAnalyticsUtils INSTANCE = new CCAnalyticsUtils();

    private CCAnalyticsUtils() {
    }

    /**
     * Six plurals are mapped; anything else passes through unchanged and null returns null, so
     * people gives person while events stays events.
     */
    public final String convertPluralTypeToSingular(final String type) {
        if (type != null) {
            switch (type) {
                case "organizations":
                    return "organization";
                case "locations":
                    return "location";
                case "people":
                    return "person";
                case "banners":
                    return "banner";
                case "pages":
                    return "page";
                case "activities":
                    return "activity";
                default:
                    return type;
            }
        } else {
            return null;
        }
    }
}
