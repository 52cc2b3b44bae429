/*
 * Exposes an ordered map of property names to Java types, used for JSON conversion.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An object whose properties (column names and their Java types) can be written to and read from JSON.
 */
public interface IJSONSerializable {
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();
}
