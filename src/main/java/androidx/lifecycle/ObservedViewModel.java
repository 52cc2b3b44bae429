/*
 * Base view model that registers, at construction, a content observer on its URI and, when a
 * subclass supplies a filter, a local broadcast receiver; onCleared unregisters both. Observer
 * callbacks run on the main looper. Depending on enableReloadWhenContentChanged, they either set
 * contentChanged directly or go through the overridable onContentChanged. Broadcasts go to
 * onBroadcastReceived. Nothing here ever clears contentChanged again.
 */
package androidx.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * {@link CallbackViewModel} that watches a content URI (and optionally a local broadcast) and
 * marks its data stale when either fires. With enableReloadWhenContentChanged set, a change
 * is reported straight away through {@link #onContentChanged()}, so subclasses can reload.
 *
 * @param <T> type of the data held
 */
public abstract class ObservedViewModel<T> extends CallbackViewModel<T> {

    /** True when the observed content changed since the data was last loaded. */
    protected boolean contentChanged;
    /** When true, subclasses reload on the next request even without a change. */
    protected boolean enableReloadWhenContentChanged;

    private final Uri observedUri;
    /**
     * Both stay null when no application context existed at construction or nothing was asked for,
     * and onCleared checks that before unregistering.
     */
    private ContentObserver contentObserver;
    private BroadcastReceiver broadcastReceiver;

    public ObservedViewModel(@Nullable Uri observedUri) {
        this.observedUri = observedUri;
        registerObservers();
    }

    @Nullable
    public Uri getObservedUri() {
        return observedUri;
    }

    public void setEnableReloadWhenContentChanged(boolean enable) {
        this.enableReloadWhenContentChanged = enable;
    }

    /**
     * Called on the main thread whenever the observed URI or broadcast signals a change.
     */
    public void onContentChanged() {
        contentChanged = true;
    }

    /**
     * Broadcast this view model listens for through LocalBroadcastManager; null for none.
     */
    @Nullable
    protected IntentFilter getBroadcastIntentFilter() {
        return null;
    }

    protected void onBroadcastReceived(@NonNull Context context, @NonNull Intent intent) {
    }

    /**
     * Needs ApplicationDelegate.getContext(); when that is still null, nothing is registered and
     * the view model never hears of changes.
     */
    private void registerObservers() {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return;
        }
        if (observedUri != null) {
            // A Handler on the main looper makes onChange run on the main thread, whatever thread
            // reported the change.
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    // With the switch on, the overridable onContentChanged runs so a subclass can
                    // react at once; with it off, only the flag is set. The default
                    // onContentChanged also only sets the flag.
                    if (enableReloadWhenContentChanged) {
                        onContentChanged();
                    } else {
                        contentChanged = true;
                    }
                }
            };
            // Passing true means changes to URIs below observedUri are reported too.
            context.getContentResolver().registerContentObserver(observedUri, true, contentObserver);
        }
        IntentFilter filter = getBroadcastIntentFilter();
        if (filter != null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // A null intent is dropped so onBroadcastReceived keeps its NonNull
                    // parameters.
                    if (intent != null) {
                        onBroadcastReceived(c, intent);
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Without a context nothing can be unregistered. The fields are nulled after
        // unregistering, so a second onCleared does nothing.
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return;
        }
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
