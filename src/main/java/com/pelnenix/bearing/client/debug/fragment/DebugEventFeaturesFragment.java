/*
 * Draws one checkbox per Event.Feature constant, checked according to the selected event, and
 * writes each toggle back through setFeature. setFeature copies the feature list, changes it, sets
 * it on the event, saves the event, and sets the event as selected again. The screen is not
 * redrawn after a change, because the checkbox already shows the new state.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Event features (nx://debugEventFeatures): which features the selected event has turned on, each
 * of which can be turned on or off here; a change is saved to the event and applies at once
 * (until the event's record comes from the server again).
 */
public class DebugEventFeaturesFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            addText(column, getString(R.string.diagnostic_tools_no_event));
            return;
        }
        addHeader(column, event.getName());
        for (Event.Feature feature : Event.Feature.values()) {
            CheckBox box = new CheckBox(column.getContext());
            box.setText(feature.value());
            box.setChecked(event.featureEnabled(feature));
            // The listener is attached after setChecked, so setting the initial state triggers no
            // write.
            box.setOnCheckedChangeListener((button, checked) -> setFeature(feature, checked));
            column.addView(box);
        }
    }

    private void setFeature(@NonNull Event.Feature feature, boolean enabled) {
        Event event = Event.getSelectedEvent();
        // Reads the selected event again rather than using the one drawn. It skips a toggle that
        // matches the current state, so no value is added twice and no absent value is removed.
        if (event == null || event.featureEnabled(feature) == enabled) {
            return;
        }
        // Copied so the event's own list is not changed before setFeatures. A null list starts out
        // empty.
        List<String> features = event.getFeatures() != null ? new ArrayList<>(event.getFeatures()) : new ArrayList<>();
        if (enabled) {
            features.add(feature.value());
        } else {
            features.remove(feature.value());
        }
        event.setFeatures(features);
        event.save();
        Event.setSelectedEvent(event);
    }
}
