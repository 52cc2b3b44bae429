/*
 * Pairs a CompassItem note with the display name of the item it was written on. The item is
 * required and the name may be null, and neither can change once the note is built.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * A note of the user together with the name of the item it was written on.
 */
public class MyNote {

    private final CompassItem compassItem;
    private final String name;

    public MyNote(@NonNull CompassItem compassItem, @Nullable String name) {
        this.compassItem = compassItem;
        this.name = name;
    }

    @NonNull
    public CompassItem getCompassItem() {
        return compassItem;
    }

    @Nullable
    public String getName() {
        return name;
    }
}
