/*
 * Hands out one shared GlideRequests built on the application context, guarded by the class lock.
 * It is rebuilt only when Glide.get returns a different Glide instance from the one it was made
 * for. Its lifecycle starts its listener at once and never stops it, and it reports no child
 * request managers.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * Entry point of the app's Glide API: with(context) gives the app-wide GlideRequests, whose loads
 * are GlideRequests and live as long as the application (they are not tied to a screen).
 */
public final class GlideApp {

    private static GlideRequests requests;
    private static Glide requestsGlide;

    private GlideApp() {
    }

    @NonNull
    public static synchronized GlideRequests with(@NonNull Context context) {
        // Falls back to the given context when that context has no application context.
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Glide glide = Glide.get(applicationContext);
        if (requests == null || requestsGlide != glide) {
            requestsGlide = glide;
            requests = new GlideRequests(glide, new ApplicationLifecycle(), new NoDescendants(), applicationContext);
        }
        return requests;
    }

    /** The application's lifecycle: started at once, never stopped. */
    private static final class ApplicationLifecycle implements Lifecycle {
        @Override
        public void addListener(@NonNull LifecycleListener listener) {
            // Starting the listener as soon as it registers lets requests run right away. Since no
            // stop is ever sent, they are never paused along with any screen.
            listener.onStart();
        }

        @Override
        public void removeListener(@NonNull LifecycleListener listener) {
        }
    }

    private static final class NoDescendants implements RequestManagerTreeNode {
        @NonNull
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    }
}
