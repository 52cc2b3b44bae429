package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * Subclasses never receive HTTP results on the calling thread; every completion and error is
 * handed to a pooled worker, then followed by a main-thread hook.
 */
@Instrumented
public abstract class AsyncDispatchCallback extends HttpDispatch.Callback {

    @Override
    public final void onComplete(@NonNull final HttpRequestDetails request, @NonNull final JsonHttpResult result, final boolean background) {
        // The background flag is ignored: work always goes to the shared AsyncTask pool, so tasks
        // may run in parallel and finish in any order relative to other requests.
        AsyncTaskInstrumentation.executeOnExecutor(new BackgroundCompletionTask(this, request, result), AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Called to handle a successful completion in a background worker thread, instead of the main ui thread.
     *
     * @param request the original HTTP request.
     * @param result the HTTP response.
     */
    @WorkerThread
    public abstract void onBackgroundComplete(@NonNull HttpRequestDetails request, @NonNull JsonHttpResult result);

    /**
     * Called on the main thread after {@link #onBackgroundComplete} has finished.
     *
     * @param request the original HTTP request.
     * @param result the HTTP response.
     */
    @MainThread
    public void onPostExecuteComplete(@NonNull HttpRequestDetails request, @NonNull JsonHttpResult result){
        /* noop */
    }

    @Override
    public final void onError(@NonNull final HttpRequestDetails request, @NonNull final ErrorHttpResult result, final boolean background) {
        // As with completions, errors always run on the shared thread pool regardless of the
        // background flag.
        AsyncTaskInstrumentation.executeOnExecutor(new BackgroundErrorTask(this, request, result), AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Called to handle an error completion in a background worker thread, instead of the main ui thread.
     *
     * @param request The original HTTP request.
     * @param result The HTTP response.
     */
    @WorkerThread
    public abstract void onBackgroundError(@NonNull HttpRequestDetails request, @NonNull ErrorHttpResult result);

    /**
     * Called on the main thread after {@link #onBackgroundError} has finished.
     *
     * @param request the original HTTP request.
     * @param result the HTTP response.
     */
    @MainThread
    public void onPostExecuteError(@NonNull HttpRequestDetails request, @NonNull ErrorHttpResult result){
        /* noop */
    }


    /**
     * Holds the callback, request and result so the worker step and the main-thread step see the
     * same objects.
     */
    @Instrumented
    private abstract static class BackgroundBaseTask extends AsyncTask<Void, Void, Void> implements TraceFieldInterface {

        protected final AsyncDispatchCallback callback;
        protected final HttpRequestDetails request;
        /**
         * Typed as the common base so both task kinds can share this field; each subclass casts it
         * back to the type its constructor accepted.
         */
        protected final HttpResult result;

        private BackgroundBaseTask(final AsyncDispatchCallback callback, final HttpRequestDetails request, final HttpResult result) {

            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        /**
         * Required by the tracing interface; no trace is kept for these tasks.
         */
        @Override
        public void _nr_setTrace(Trace trace) {
            /* noop */
        }
    }

    private static class BackgroundCompletionTask extends BackgroundBaseTask {

        private BackgroundCompletionTask(final AsyncDispatchCallback callback, final HttpRequestDetails request, final JsonHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The cast holds because the constructor only accepts a JsonHttpResult.
            callback.onBackgroundComplete(request, (JsonHttpResult)result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread only after the background handler has returned normally; an
            // exception there means this hook is not called.
            callback.onPostExecuteComplete(request, (JsonHttpResult)result);
        }
    }

    private static class BackgroundErrorTask extends BackgroundBaseTask {

        private BackgroundErrorTask(final AsyncDispatchCallback callback, final HttpRequestDetails request, final ErrorHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The cast holds because the constructor only accepts an ErrorHttpResult.
            callback.onBackgroundError(request, (ErrorHttpResult)result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onPostExecuteError(request, (ErrorHttpResult)result);
        }
    }
}
