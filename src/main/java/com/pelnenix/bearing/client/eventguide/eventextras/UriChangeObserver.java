/*
 * Shares one platform ContentObserver per watched URI among any number of listeners.
 * addUriObserver registers with the ContentResolver, descendant URIs included, when the first
 * listener for a URI arrives. removeUriObserver unregisters once the last one is gone. Changes
 * arrive through the main-looper handler, and dispatch forwards each one to the listeners present
 * at that moment.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches content URIs (and their descendants) for the navigation drawer models: each change of a
 * watched URI is handed, on the main thread, to the observers added for it.
 */
public class UriChangeObserver {

    /**
     * Told about a change of the URI it was added for.
     */
    public interface ChangeObserver {
        void onChange(@NonNull Uri changedUri);
    }

    private final ContentResolver contentResolver;
    /**
     * Passing this handler to each ContentObserver makes onChange, and so every listener, run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Uri, ContentObserver> contentObservers = new HashMap<>();
    private final Map<Uri, List<ChangeObserver>> changeObservers = new HashMap<>();

    public UriChangeObserver(@NonNull ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void addUriObserver(@NonNull final Uri uri, @NonNull ChangeObserver observer) {
        List<ChangeObserver> observers = changeObservers.get(uri);
        if (observers == null) {
            observers = new ArrayList<>();
            changeObservers.put(uri, observers);
            ContentObserver contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, @Nullable Uri changedUri) {
                    // Some change notifications carry no URI; the watched URI is reported in its
                    // place, so listeners always get a non-null value.
                    dispatch(uri, changedUri != null ? changedUri : uri);
                }
            };
            contentObservers.put(uri, contentObserver);
            contentResolver.registerContentObserver(uri, true, contentObserver);
        }
        // Adding the same listener twice for one URI is ignored, so it is called once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeUriObserver(@NonNull Uri uri, @NonNull ChangeObserver observer) {
        List<ChangeObserver> observers = changeObservers.get(uri);
        if (observers == null) {
            return;
        }
        observers.remove(observer);
        // Example: with listeners A and B on a URI, removing A keeps the registration; removing B
        // then drops both map entries and unregisters.
        if (observers.isEmpty()) {
            changeObservers.remove(uri);
            ContentObserver contentObserver = contentObservers.remove(uri);
            if (contentObserver != null) {
                contentResolver.unregisterContentObserver(contentObserver);
            }
        }
    }

    private void dispatch(Uri watchedUri, Uri changedUri) {
        List<ChangeObserver> observers = changeObservers.get(watchedUri);
        if (observers == null) {
            return;
        }
        // Iterating over a copy lets a listener add or remove listeners from inside onChange
        // without disturbing this loop.
        for (ChangeObserver observer : new ArrayList<>(observers)) {
            observer.onChange(changedUri);
        }
    }
}
