/*
 * Base fragment that calls the subclass's updateTheme whenever a local themeUpdated broadcast
 * arrives while the fragment is started. onStart builds and registers a new receiver and onStop
 * unregisters it. Updates are therefore delivered only between those two callbacks, and any missed
 * while stopped are not replayed.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public abstract class ThemeUpdateableFragment extends Fragment  implements TraceFieldInterface {

    /**
     * Replaced on every onStart; onStop unregisters whichever instance is current.
     */
    private BroadcastReceiver receiver;

    public void onStart() {
        super.onStart();
        initThemeUpdatedBroadcastReceiver();
    }

    public void onStop() {
        super.onStop();
        // Guards against a receiver that was never created.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Local broadcasts are delivered on the main thread, so implementations may touch views
     * directly.
     */
    protected abstract void updateTheme();

    private void initThemeUpdatedBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Re-checks the action even though the filter admits only this one.
                if ("com.pelnenix.themeUpdated".equals(action)) {
                    updateTheme();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.themeUpdated");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Required by the implemented interface; it does nothing here.
     */
    @Override
    public void _nr_setTrace(Trace trace) { }
}
