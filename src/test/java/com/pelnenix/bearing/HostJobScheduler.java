/*
 * Records each job and its work item in a shared static list, then lets Robolectric's scheduler
 * shadow enqueue them as usual.
 */
package com.pelnenix.bearing;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Part of the host: keeps the work that the app enqueues for its job services, which {@link Host} then runs. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry is a two-element array holding the JobInfo at index 0 and its JobWorkItem at
     * index 1.
     */
    static final List<Object[]> enqueued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // The plain ArrayList is shared by every enqueuing thread, so adds take its lock.
        synchronized (enqueued) {
            enqueued.add(new Object[] {job, work});
        }
        return super.enqueue(job, work);
    }
}
