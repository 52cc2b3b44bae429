/*
 * Names the screen or list an action came from, each with the display text its toString() returns.
 * Enum serialization writes the constant name, not this text, so a value read back from intent
 * extras stays valid if the text changes.
 */
package com.pelnenix.util.analytics;

/**
 * Where an action happened (the "Action Context" value); Serializable, as it travels in intent extras.
 */
public enum TrackedParameterContext {
    ACTION_CONTEXT_DETAIL("Detail"),
    ACTION_CONTEXT_DIRECTORY_LIST("Directory List"),
    ACTION_CONTEXT_GEO_MAP("Geo Map"),
    ACTION_CONTEXT_IMAGE_MAP("Image Map"),
    ACTION_CONTEXT_LIST("List"),
    ACTION_CONTEXT_MY_NOTES("My Notes"),
    ACTION_CONTEXT_MY_SCHEDULE("My Schedule"),
    ACTION_CONTEXT_NAX_EVENT_GUIDE("Event Guide"),
    ACTION_CONTEXT_SCHEDULE_VIEW("Schedule View"),
    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE("Current And Future Events"),
    EVENT_DIRECTORY_CONTEXT_PAST("Past Events"),
    EVENT_DIRECTORY_CONTEXT_SEARCH("Event Search");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
