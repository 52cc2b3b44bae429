/*
 * Binds the shared streaming deserializer to the people table; all work is inherited.
 */
package com.pelnenix.bearing.client.model;

/**
 * Saves synced rows of the people table.
 */
public class PersonDeserializer extends StreamingJsonDeserializer {
    public PersonDeserializer() {
        super("people");
    }
}
