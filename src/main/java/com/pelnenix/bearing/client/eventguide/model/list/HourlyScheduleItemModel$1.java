package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * Its only method throws AbstractMethodError, so executing this task always fails.
 */
@Instrumented
/* package */ class HourlyScheduleItemModel$1 extends AsyncTask<Void, Void, Void> implements TraceFieldInterface {
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        // Holds the trace passed in so the instrumented task can be linked to it.
        _nr_trace = trace;
    }

    @Override
    protected Void doInBackground(Void... params) {
        throw new AbstractMethodError();
    }
}
