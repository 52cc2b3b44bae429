/*
 * Runs a caller-supplied task whenever content at a URI changes, ignoring self changes. An
 * instance is passed to register with an Activity and URI, then later to unregister; both go
 * through that Activity's ContentResolver.
 */
package com.pelnenix.bearing.client.util.db;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * A standalone {@link ContentObserver} that runs a task when the observed content changes.
 */
@Deprecated
public class UnboundContentObserver extends ContentObserver{
	private static final String TAG = UnboundContentObserver.class.getSimpleName();

	private final Runnable task;
	private boolean acceptSelfChange;

	public UnboundContentObserver(Runnable task) {
		// Handler() uses the constructing thread's Looper, so the change callbacks and the task
		// run on that thread.
		super(new Handler());
		this.task = task;
	}

	public static void register(@NonNull Activity activity, @NonNull Uri uri, boolean notifyForDescendents, @NonNull UnboundContentObserver contentObserver) {
		try {
			activity.getContentResolver().registerContentObserver(uri, notifyForDescendents, contentObserver);
		} catch (IllegalArgumentException e) {
			// An invalid URI is logged, not thrown, which leaves the observer unregistered.
			CCLogger.error(TAG, "register", "invalid URI, event = " + ActiveEventHelper.getActiveEvent(activity) + ", uri = " + uri);
		}
	}

	public static void unregister(@NonNull Activity activity, @NonNull UnboundContentObserver contentObserver) {
		activity.getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	public void onChange(boolean selfChange) {
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// acceptSelfChange is never set in this class, so it stays false and self changes are
		// dropped.
		if (selfChange && ! this.acceptSelfChange) {
			return;
		}

		if (task != null) {
			task.run();
		}
	}

}
