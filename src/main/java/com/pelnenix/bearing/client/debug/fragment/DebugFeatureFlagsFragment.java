/*
 * Shows a master checkbox for the override and one checkbox per name in debugFeatureNames. Each
 * flag is labelled with its configured value from ApplicationSettings and checked according to its
 * overridden value. Toggles go straight into DebugApplicationSettings, and Save persists them and
 * redraws the screen.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;

/**
 * Feature flags (nx://debugFeatureFlags): turns the debug override of the app's feature flags on or
 * off and sets each overridable flag; Save keeps the choice.
 */
public class DebugFeatureFlagsFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        CheckBox override = new CheckBox(column.getContext());
        override.setText(R.string.debug_override_flags);
        override.setChecked(DebugApplicationSettings.getOverrideFlags());
        override.setOnCheckedChangeListener((button, checked) -> DebugApplicationSettings.setOverrideFlags(checked));
        column.addView(override);

        for (String feature : DebugApplicationSettings.debugFeatureNames) {
            CheckBox flag = new CheckBox(column.getContext());
            // The label shows the configured value beside the override checkbox for comparison.
            flag.setText(feature + " (configured: " + ApplicationSettings.isConfiguredFeatureEnabled(feature) + ")");
            flag.setChecked(DebugApplicationSettings.isOverriddenFeatureEnabled(feature));
            flag.setOnCheckedChangeListener((button, checked) -> DebugApplicationSettings.overrideFeatureFlag(feature, checked));
            column.addView(flag);
        }
        addButton(column, getString(R.string.debug_save), v -> {
            DebugApplicationSettings.save();
            // Redraws after saving, so each box and label reflects the stored values.
            refresh();
        });
    }
}
