/*
 * A process-wide singleton that routes download requests by task type and relays their results.
 * Prepare requests (type 3) become EventDownloadTasks, kept in mDownloaderMap by oid and run one
 * at a time on a single-thread executor. Big sync requests (type 4) each get a new thread and are
 * not tracked in the map. The manager is the callback for both kinds and forwards each report to
 * its registered callbacks. Completion or failure drops the oid from the map. Pause and cancel
 * work through the map and also update the event's entry in EventCache.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadManager implements EventDownloadCallback {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile EventDownloadManager instance;

    /**
     * Listeners for forwarded reports; addCallback skips any already present.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<>();
    /**
     * One task per oid, in insertion order. While an oid is present, a new prepare request for it
     * is ignored.
     */
    protected Map<String, EventDownloadTask> mDownloaderMap = new LinkedHashMap<>();
    /**
     * A single worker thread, so prepare downloads run one after another in the order they were
     * submitted.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();


    private EventDownloadManager() {

    }

    public static EventDownloadManager getInstance() {
        if (instance == null) {
            synchronized (EventDownloadManager.class) {
                if (instance == null) {
                    instance = new EventDownloadManager();
                }
            }
        }
        return instance;
    }


    /**
     * Task types other than 3 and 4 fall through the switch and do nothing.
     */
    public void executeTask(EventDownloadRequest request) {

        switch (request.getTaskType()) {
            // prepare event
            case 3:
                executePrepareEvent(request);
                break;
            // big sync
            case 4:
                executeBigSyncTask(request);
                break;
        }
    }


    /***
     * Event download starts here
     * @param request
     */
    private void executePrepareEvent(EventDownloadRequest request) {

        // Analytics is logged for every prepare request, including ones dropped below as
        // duplicates.
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, request.getEventOid());

        if (!mDownloaderMap.containsKey(request.getEventOid())) {
            JSONObject eventJSON = request.getEventJSON();
            // A request without event JSON gets a minimal object holding only the oid and a
            // "queued" flag, so the cache still has an entry keyed by oid.
            if(eventJSON == null) {
                eventJSON = new JSONObject();
                try {
                    eventJSON.put("oid", request.getEventOid());
                    eventJSON.put("flag", "queued");
                } catch (JSONException e) {}
            }

            // Adds a queued event into cache
            EventCache.getInstance().addEventToCache(eventJSON, "queued");
            // The task reports back to this manager, which then removes it from the map and
            // forwards the report.
            EventDownloadTask task = new EventDownloadTask(request, this);
            mDownloaderMap.put(request.getEventOid(), task);
            executeEventDownloadTask(task);
        }
    }

    protected void executeEventDownloadTask(EventDownloadTask task) {
        // The task queues behind any download already running on the single worker thread.
        mExecutorService.execute(task);
    }

    /**
     * Big sync runs on its own new thread, alongside the executor. Because it is never put in
     * mDownloaderMap, pause and cancel cannot reach it.
     */
    private void executeBigSyncTask(@NonNull EventDownloadRequest request) {
        (new Thread(new EventBigsyncTask(request, this))).start();
    }

    public void addCallback(EventDownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(EventDownloadCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Pauses and drops any tracked task, then re-flags the cached entry as "pausedDownload". The
     * re-flag happens even when no task was tracked, as long as a cache entry exists.
     */
    public void pauseDownload(@NonNull String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.pause();
            }
            mDownloaderMap.remove(eventOid);
        }
        JSONObject eventJSON = EventCache.getInstance().getCachedEvent(eventOid);
        if(eventJSON != null) {
            EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
        }
    }

    /**
     * Unlike pause, cancel deletes the cache entry entirely, so the event no longer shows as
     * queued or paused.
     */
    public void cancelDownload(@NonNull String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask task = mDownloaderMap.get(eventOid);
            if (task != null) {
                task.cancel();
            }
            mDownloaderMap.remove(eventOid);
        }
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    public void pauseAllDownloads() {
        for (EventDownloadTask task : mDownloaderMap.values()) {
            if (task != null) {
                task.pause();
                String eventOid = task.eventOid;
                JSONObject eventJSON = EventCache.getInstance().getCachedEvent(eventOid);
                if(eventJSON != null) {
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                }
            }
        }
        // The map is cleared after the loop, since removing entries during the for-each iteration
        // would fail.
        mDownloaderMap.clear();
    }

    @Override
    public void onDownloadProgressUpdate(int downloadType, int preparingEventStage, @NonNull String eventOid) {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadProgressUpdate(downloadType, preparingEventStage, eventOid);
        }
    }

    @Override
    public void onDownloadCompleted(int downloadType, int status, @NonNull String eventOid, ArrayList<String>
            updateActivities, boolean isUserInitiated) {
        // Removing the oid lets a later prepare request for the same event be queued again.
        mDownloaderMap.remove(eventOid);
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadCompleted(downloadType, status, eventOid, updateActivities, isUserInitiated);
        }
    }

    @Override
    public void onDownloadFailed(int downloadType, int failureLevel, @NonNull String eventOid, @Nullable Exception e,
                                 boolean isUserInitiated) {
        mDownloaderMap.remove(eventOid);
        // A DownloadException pauses every tracked download before listeners hear of this failure.
        // Example: two queued events, and the first fails this way, so the second is re-flagged
        // "pausedDownload".
        if (e instanceof DownloadException) {
            pauseAllDownloads();
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadFailed(downloadType, failureLevel, eventOid, e, isUserInitiated);
        }
    }

}
