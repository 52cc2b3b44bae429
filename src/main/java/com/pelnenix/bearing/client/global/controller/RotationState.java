/*
 * Records once, at construction, whether the screen was given a saved-state bundle; any non-null
 * bundle, even an empty one, counts as rotated.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Whether a screen is being re-created (after a rotation or other configuration change) rather
 * than opened for the first time: it was created from saved state.
 */
public class RotationState {
    private final boolean rotated;

    public RotationState(@Nullable Bundle savedInstanceState) {
        this.rotated = savedInstanceState != null;
    }

    public boolean hasRotated() {
        return rotated;
    }
}
