// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), not served. There is
// no on-device index here: updates are kept in memory by URL, so the app can run and tests can look.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            index.put(indexable.getUrl(), indexable);
        }
        return Task.forResult(null);
    }

    public synchronized Task<Void> remove(String... urls) {
        for (String url : urls) {
            index.remove(url);
        }
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeAll() {
        index.clear();
        return Task.forResult(null);
    }

    public synchronized Collection<Indexable> getIndexed() {
        return new ArrayList<>(index.values());
    }
}
