/*
 * Runs an AsyncTask on the shared thread-pool executor instead of the default serial one, so tasks
 * can run in parallel. It routes the call through New Relic's AsyncTask instrumentation so that
 * the execution is traced.
 */
package com.pelnenix.bearing.client.util;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.Executor;

/**
 * This class executes AsyncTasks on the AsyncTask thread pool executor
 */
@Instrumented
public class TaskExecutionManager<T> {
    @SuppressWarnings("unchecked")
    public final void execute(AsyncTask<T, ?, ?> task, T... args) {
        final Executor asyncTaskExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

        //NewRelic instrumented code
        if(task instanceof AsyncTask) {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask)task,asyncTaskExecutor, args);
        } else {
            task.executeOnExecutor(asyncTaskExecutor, args);
        }
    }
}
