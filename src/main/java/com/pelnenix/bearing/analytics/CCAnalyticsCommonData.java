/*
 * Builds the property set shared by analytics facts: type, converted to its singular form, plus
 * ref, ext_ref, ext_source and area. The public constructor wraps area in a one-entry map and
 * hands it to the private one, which appends that map after the four common properties.
 */
package com.pelnenix.bearing.analytics;

import com.cvent.analytics.FactProperties;
import com.cvent.analytics.FactProperty;
import com.cvent.analytics.FactPropertyKt;

import java.util.Map;

import kotlin.collections.MapsKt;

public abstract class CCAnalyticsCommonData extends FactProperties {

    private CCAnalyticsCommonData(final String type,
                                  final String ref,
                                  final String extRef,
                                  final String extSource,
                                  final Map<String, ? extends FactProperty> propertyMap) {

        // MapsKt.plus lets entries of propertyMap replace common entries that have the same key.
        super(MapsKt.plus(MapsKt.mapOf(
                FactPropertyKt.toProp("type", CCAnalyticsUtils.INSTANCE.convertPluralTypeToSingular(type)),
                FactPropertyKt.toProp("ref", ref),
                FactPropertyKt.toProp("ext_ref", extRef),
                FactPropertyKt.toProp("ext_source", extSource)),
                propertyMap));
    }

    public CCAnalyticsCommonData(
            final String area,
            final String type,
            final String ref,
            final String extRef,
            final String extSource) {

        this(type, ref, extRef, extSource, MapsKt.mapOf(FactPropertyKt.toProp("area", area)));
    }
}
