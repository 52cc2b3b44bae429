package com.pelnenix.bearing.client.debug.fragment;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.model.Event;

/**
 * Event features (nx://debugEventFeatures): which features the selected event has turned on.
 */
public class DebugEventFeaturesFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            addText(column, "No event is selected.");
            return;
        }
        addHeader(column, event.getName());
        for (Event.Feature feature : Event.Feature.values()) {
            addText(column, feature.value() + ": " + (event.featureEnabled(feature) ? "on" : "off"));
        }
    }
}
