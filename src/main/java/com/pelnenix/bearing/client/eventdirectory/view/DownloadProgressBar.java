/*
 * Shows one event's download as a horizontal bar from 0 to 100. While the view is attached, a
 * local broadcast receiver listens for the start, update and complete actions of type "event" and
 * ignores broadcasts for other oids. It sets the progress to 0, to the reported percent or to the
 * maximum. setOid rebinds the bar and resets it.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

/**
 * Horizontal progress bar of one event's download: while attached it follows the download
 * broadcasts ({@link DownloadReceiver} actions of type "event") of the event set with
 * {@link #setOid(String)}.
 */
public class DownloadProgressBar extends ProgressBar {
    private static final String DOWNLOAD_TYPE = "event";
    /**
     * The oid is matched through this extra, not through the downloadJSONObject extra that
     * DownloadReceiver parses; broadcasts without it are ignored.
     */
    private static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";

    @Nullable
    private String oid;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
            // With no oid set, every broadcast is ignored.
            if (oid == null || !oid.equals(eventOid)) {
                return;
            }
            String action = intent.getAction();
            if (DownloadReceiver.getStartAction(DOWNLOAD_TYPE).equals(action)) {
                setProgress(0);
            } else if (DownloadReceiver.getUpdateAction(DOWNLOAD_TYPE).equals(action)) {
                if (intent.hasExtra("progress")) {
                    // Without the progress extra the bar keeps its value; ProgressBar clamps
                    // values outside 0 to 100.
                    setProgress(intent.getIntExtra("progress", getProgress()));
                }
            } else if (DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE).equals(action)) {
                setProgress(getMax());
            }
        }
    };

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        // A maximum of 100 lets the percent from the broadcast be used as is.
        setMax(100);
    }

    /**
     * @param oid the event whose download this bar shows
     */
    public void setOid(@Nullable String oid) {
        this.oid = oid;
        // Resetting to 0 keeps a bar rebound to another event from showing the previous event's
        // progress.
        setProgress(0);
    }

    @Nullable
    public String getOid() {
        return oid;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag keeps a second attach from registering the receiver twice, and keeps a detach
        // from unregistering one that was never registered.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadReceiver.getStartAction(DOWNLOAD_TYPE));
            filter.addAction(DownloadReceiver.getUpdateAction(DOWNLOAD_TYPE));
            // No error action is registered, so after a failure the bar keeps its last value.
            filter.addAction(DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
            registered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (registered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            registered = false;
        }
        super.onDetachedFromWindow();
    }
}
