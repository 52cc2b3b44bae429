/*
 * Fixes the table name handed to StreamingJsonDeserializer as activities; all parsing and saving
 * is inherited.
 */
package com.pelnenix.bearing.client.model;

/**
 * Saves synced rows of the activities (sessions) table.
 */
public class SessionDeserializer extends StreamingJsonDeserializer {
    public SessionDeserializer() {
        super("activities");
    }
}
