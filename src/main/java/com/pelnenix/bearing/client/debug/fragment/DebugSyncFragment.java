package com.pelnenix.bearing.client.debug.fragment;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.util.SyncLogger;

/**
 * Sync logs (debugSync): the last sync logs of the opened event.
 */
public class DebugSyncFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        SyncLogger logger = SyncLogger.getSyncLogger();
        if (logger == null) {
            addText(column, "No event is open.");
            return;
        }
        String content;
        try {
            content = logger.getContent();
        } catch (Exception e) {
            content = e.getMessage();
        }
        addText(column, content == null || content.isEmpty() ? "(no sync logs)" : content);
        addButton(column, getString(R.string.debug_refresh), v -> refresh());
    }
}
