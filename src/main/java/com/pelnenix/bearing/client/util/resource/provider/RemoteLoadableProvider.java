/*
 * Downloads a loadable's asset URL to its local asset path on a shared two-thread pool. On the
 * main thread it then reloads the loadable through the `BitmapHandler` and sets the result on the
 * view: as the image for an `ImageView`, otherwise as the background. Requests for a path that is
 * already downloading are merged. `inFlight` maps each path to its waiting completions, and the
 * worker removes the entry and runs them all after a successful download. While waiting, the
 * view-based load returns the callback's default bitmap, passed through the processor. `onFinish`
 * stops new fetches and any pending completions, and drops the handler and callback.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides loadables that still have to be downloaded: it fetches the asset URL into the loadable's
 * local path on a background thread, then loads it through the handler (whose local provider now
 * finds the file) and sets it on the waiting view. Until then the view gets the handler's default
 * bitmap, if any.
 */
public class RemoteLoadableProvider implements ILoadableProvider {
    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;
    /**
     * Static, so at most two downloads run at once across all providers.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Weak, so a provider does not keep the context alive.
     */
    private final WeakReference<Context> contextRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The paths being downloaded, each with the completions that wait for it. */
    private final Map<String, List<Runnable>> inFlight = new HashMap<>();
    private BitmapHandler handler;
    private IProviderCallback callback;
    /**
     * Read on worker threads and on the main thread, and set by `onFinish`.
     */
    private volatile boolean finished;

    public RemoteLoadableProvider(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * For a `PendingLoadable` the URL and path come from its themed loadable, which may be null.
     * Every other loadable is used as it is.
     */
    private static ILoadable remotePart(ILoadable loadable) {
        if (loadable instanceof PendingLoadable) {
            return ((PendingLoadable) loadable).getThemed();
        }
        return loadable;
    }

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        ILoadable remote = remotePart(loadable);
        // A download needs both a URL and a local path.
        return remote != null && !TextUtils.isEmpty(remote.getAssetUrl()) && !TextUtils.isEmpty(remote.getAssetPath());
    }

    @Override
    public boolean canLoadViewLater(View view) {
        return true;
    }

    @Override
    public Drawable load(final ILoadable loadable, View view, final IDrawableProcessor processor) {
        // Weak, so a view thrown away during the download is not kept alive. The completion then
        // does nothing.
        final WeakReference<View> viewRef = new WeakReference<>(view);
        fetch(loadable, () -> {
            View target = viewRef.get();
            // The handler is null after `onFinish`.
            if (target == null || handler == null) {
                return;
            }
            Drawable drawable = handler.load(loadable, processor);
            if (drawable == null) {
                return;
            }
            if (target instanceof ImageView) {
                ((ImageView) target).setImageDrawable(drawable);
            } else {
                target.setBackground(drawable);
            }
        });
        // A placeholder is returned only when there is a callback, a live context and a non-null
        // default bitmap. Otherwise the view gets nothing until the download ends.
        Context context = contextRef.get();
        if (callback != null && context != null) {
            Bitmap placeholder = callback.getDefaultBitmap(context, loadable);
            if (placeholder != null) {
                return processor.process(loadable, new Bitmap[]{placeholder}, context.getResources());
            }
        }
        return null;
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        // No view is waiting here, so this only downloads the file. The caller gets null and has
        // to load again later.
        fetch(loadable, null);
        return null;
    }

    private void fetch(final ILoadable loadable, final Runnable onDone) {
        final ILoadable remote = remotePart(loadable);
        // After `onFinish`, no new download starts.
        if (remote == null || finished) {
            return;
        }
        final String url = remote.getAssetUrl();
        final String path = remote.getAssetPath();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        // The check and the insert share one lock, so two callers for the same path cannot both
        // start a download.
        synchronized (inFlight) {
            // A path already being downloaded only gets this completion added.
            List<Runnable> waiting = inFlight.get(path);
            if (waiting != null) {
                if (onDone != null) {
                    waiting.add(onDone);
                }
                return;
            }
            // The first request adds the entry even with no completion, so that later requests see
            // the path as in flight.
            waiting = new ArrayList<>();
            if (onDone != null) {
                waiting.add(onDone);
            }
            inFlight.put(path, waiting);
        }
        // Only the request that starts the download reports the load start.
        remote.didStartLoad(true);
        EXECUTOR.execute(() -> {
            boolean ok = download(url, path);
            final List<Runnable> waiting;
            // After removal, a new request for this path starts a fresh download instead of
            // joining this one.
            synchronized (inFlight) {
                waiting = inFlight.remove(path);
            }
            // Status callbacks and completions run on the main thread. On failure the waiting
            // completions are dropped.
            mainHandler.post(() -> {
                if (ok) {
                    remote.didFinishLoad(true);
                    for (Runnable done : waiting) {
                        // Checked for each completion, so an `onFinish` during the loop stops the
                        // ones that remain.
                        if (!finished) {
                            done.run();
                        }
                    }
                } else {
                    remote.didFailLoad(true);
                }
            });
        });
    }

    private static boolean download(String url, String path) {
        File target = new File(path);
        // Data goes to a sibling `.tmp` file and is renamed at the end, so the target path never
        // holds a partial file; for example, `a/b.png` is written first as `a/b.png.tmp`.
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Integer division accepts any 2xx code: 204 / 100 is 2 and passes, while 304 / 100 is
            // 3 and is refused.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The download counts as successful only if the rename works.
            return temp.renameTo(target);
        } catch (Exception e) {
            // Any exception is caught here, including bad URLs and I/O errors, and the partial
            // temp file is then removed.
            CCLogger.warn(TAG, "download", "failed to download " + url + ": " + e);
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void setHandler(BitmapHandler handler) {
        this.handler = handler;
    }

    @Override
    public void setCallback(IProviderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        finished = true;
        handler = null;
        callback = null;
    }
}
