/*
 * Common base for game screens. Each subclass supplies a title, and logEventPageViewedMetrics
 * sends that title to AnalyticsEngine as a game-type page view. The trace hook is empty, and the
 * start and stop overrides only call the superclass.
 */
package com.pelnenix.bearing.game;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public abstract class BaseGameFragment extends Fragment implements TraceFieldInterface {

    @Override
    public void _nr_setTrace(Trace trace) { }

    /**
     * Provides the title for this game feature
     *
     * @return The string title
     */
    abstract String getTitle();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Relies on getTitle already returning a usable value; the two null arguments to pageViewed
     * are passed as they are.
     */
    void logEventPageViewedMetrics() {

        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.VIEW_TITLE, getTitle());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_GAME, null, null, parameterMap);
    }

}
