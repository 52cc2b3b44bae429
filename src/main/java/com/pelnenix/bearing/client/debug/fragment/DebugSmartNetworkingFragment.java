/*
 * Lists, under two headers, whether a network is available and whether the device is online
 * (NetworkAvailabilityCheck), then the default and current data centers (HostProviderManager) and
 * the selected event oid, followed by a refresh button. Each value is read once when fill runs and
 * is shown by string concatenation.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * Additional tools (nx://debugSmartNetworking): the network state and the data center the app
 * talks to.
 */
public class DebugSmartNetworkingFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        addHeader(column, "Network");
        addText(column, "Network available: " + NetworkAvailabilityCheck.isNetworkAvailable());
        addText(column, "Online: " + NetworkAvailabilityCheck.isOnline());
        addHeader(column, "Data center");
        addText(column, "Default: " + HostProviderManager.getDefaultAppDataCenter());
        addText(column, "Current: " + HostProviderManager.getCurrentDataCenter());
        // Concatenation prints "null" when no event is selected, unlike the "(none)" used on the
        // push screen.
        addText(column, "Selected event: " + Event.getSelectedEventOid());
        addButton(column, getString(R.string.debug_refresh), v -> refresh());
    }
}
