/*
 * Records each sync of the opened event as one JSON object (start, per-URL responses, timestamped
 * errors, end and duration). That object is written to a per-event file under the app's private
 * sync_logs directory, and only the five newest files are kept. Calls must run in the order
 * logStartTime, then any logResponse or logError, then logEndTime: the start call creates the file
 * and the JSON object, and only the end call writes to disk. Loggers are shared per event oid
 * through a static map, and getContent reads every stored file back as readable text, newest
 * first.
 */
package com.pelnenix.bearing.client.debug.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SyncLogger {
    private static final String TAG = SyncLogger.class.getSimpleName();
    private static final Map<String, SyncLogger> loggers = new HashMap<String, SyncLogger>();

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private String eventOid;
    private File syncDir;
    /**
     * Result of the latest getContent call; null until that has run.
     */
    private String lastContent;
    /**
     * Set by logStartTime and read by logEndTime to compute the duration; stays 0 if no start was
     * logged.
     */
    private long startTime;
    /**
     * syncFile and content are both set only by a successful logStartTime, and every log method
     * checks them first.
     */
    private File syncFile;
    private JSONObject content;

    private Comparator<File> logFileComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            long time1 = extractTime(file1.getName());
            long time2 = extractTime(file2.getName());

            // Arguments are swapped so larger timestamps come first: sync.log.200 sorts before
            // sync.log.100.
            return Long.compare(time2, time1);
        }

        /**
         * Extracts time from a filename of the form sync.log.{timestamp}
         * @param filename (without path)
         * @return the timestamp, or 0 if not found
         */
        private long extractTime(String filename) {
            String timeString = filename.substring(filename.lastIndexOf(".") + 1);
            try {
                return Long.parseLong(timeString);
            } catch (NumberFormatException nfe) {
                return 0; // If the filename doesn't have the timestamp, make sure it's treated as oldest
            }
        }
    };

    @Nullable
    public static SyncLogger getSyncLogger() {
        // Null when the opened event has no valid oid, so callers must check the result.
        String eventOid = new OpenedEvent().getOid();
        if (!OidGenerator.isValidOid(eventOid)) {
            return null;
        }

        SyncLogger logger = loggers.get(eventOid);
        if (logger == null) {
            logger = new SyncLogger(eventOid);
            // Cached only once its directory exists, so a failed directory setup is tried again on
            // the next lookup.
            if (logger.syncDir != null) {
                loggers.put(eventOid, logger);
            }
        }
        return logger;
    }

    private SyncLogger(@NonNull String eventOid) {
        this.eventOid = eventOid;
        this.formatter.setTimeZone(TimeZone.getDefault());
        this.initDir();
    }

    public boolean logStartTime(long startTime) {
        this.startTime = startTime;
        // The notification shows even when logging is off or the file cannot be created.
        showNotification("Sync started at " + formatter.format(new Date(startTime)));

        // Null when both logging preferences are off, the directory is missing, or a file for this
        // start time already exists; the later calls then fail their checks.
        syncFile = initFile(startTime);
        if (syncFile == null) {
            return false;
        }

        content = new JSONObject();
        try {
            content.put("start", startTime);
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logStartTime", "Failed to log start time = " + startTime, e);
            return false;
        }
    }

    public boolean logResponse(String url, JSONArray response) {
        // Responses need the full sync logging preference; error-only logging does not record
        // them.
        if (syncFile == null || content == null || !PreferencesHelper.isSyncLoggingEnabled(eventOid)) {
            return false; // pre-condition fails
        }
        try {
            // Keyed by URL, so a second response from the same URL replaces the first.
            content.put(url, response);
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logResponse",
                    "Failed to log url = " + url + ", response = " + response, e);
            return false;
        }
    }

    public boolean logEndTime(long endTime) {
        // Computed from the stored start: a start of 1000 and an end of 3500 give 2500 ms.
        long duration = endTime - startTime;
        showNotification("Sync ended at " + formatter.format(new Date(endTime)) + ", duration = " + duration + " ms");

        if (syncFile == null || content == null) {
            return false; // pre-condition fails
        }

        try {
            content.put("end", endTime);
            content.put("duration", duration);
            // The file is written only here, so a sync that never reaches logEndTime leaves an
            // empty file.
            this.writeLog();
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logEndTime", "Failed to log end time = " + endTime, e);
            return false;
        } catch (IOException e) {
            CCLogger.error(TAG, "logEndTime", "Failed to write log.", e);
            return false;
        }
    }

    /**
     * Passes the exception to CCLogger only when exactly one is given, then adds the message to
     * the opened event's sync log if a logger exists.
     */
    public static void logError(String tag, String method, String message, Exception... e) {
        if (e.length == 1) {
            CCLogger.error(tag, method, message, e[0]);
        } else {
            CCLogger.error(tag, method, message);
        }

        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) {
            syncLogger.logError(message, e);
        }
    }

    void logError(String message, Exception... e) {
        if (syncFile == null || content == null || !PreferencesHelper.isSyncErrorLoggingEnabled(eventOid)) {
            return; // pre-condition fails
        }
        // Only a single exception adds its stack trace; none or several leave the message bare.
        if (e.length == 1) {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e[0].printStackTrace(pw);
            message += "\n" + errors.toString();
        }

        try {
            // The formatted time plus nanoTime keeps the keys distinct, so errors logged within
            // the same millisecond do not overwrite each other.
            content.put("error " + formatter.format(new Date()) + " " + System.nanoTime(), message);
        } catch (JSONException e1) {
            CCLogger.error(TAG, "logError", "Failed to log error message = " + message);
        }
    }

    @Nullable
    public File[] getLogs() {
        if (syncDir == null) {
            return null;
        }

        File[] logs =  syncDir.listFiles();
        Arrays.sort(logs, logFileComparator);
        return logs;
    }

    /**
     * Formats the content of all logs for delivery to admins
     * @return a human readable string formatting of the sync logs
     * @throws Exception if an error occurs reading the files
     */
    public String getContent() throws Exception {
        File[] logs = getLogs();

        StringBuilder content = new StringBuilder();

        for (int i = 0; logs != null && i < logs.length; i++) {
            // Separate logs by newline to ensure that we're explicit about beginning a new section
            if (i > 0) {
                content.append("\n");
            }

            File log = logs[i];
            content.append("Sync log: ").append(log.getName()).append("\n");
            content.append("\n");
            BufferedReader reader = new BufferedReader(new FileReader(log));

            String line;
            StringBuffer jsonBuffer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                jsonBuffer.append(line).append("\n");
            }

            reader.close();
            // Each file holds one JSON object written by writeLog; format falls back to the raw
            // text when it does not parse.
            content.append(this.format(jsonBuffer.toString()));

            // separate logs
            if (i < logs.length - 1) { // but not the last one
                content.append("======");
            }
        }

        // Stored so that getLastContent can return it without reading the files again.
        return lastContent = content.toString();
    }

    /**
     * Gets the most recent results from {@link #getContent()}.
     *
     * @return the most recent log string
     */
    public String getLastContent() {
        return lastContent;
    }

    /**
     * Prints start, end and duration first, then every other key with its value below an arrow. If
     * start, end or duration is missing, or the text is not JSON (an empty file, for instance),
     * the JSONException path returns the input unchanged.
     */
    private String format(String json) {
        try {
            StringBuilder result = new StringBuilder();
            final JSONObject jsonObj = new JSONObject(json);

            Long startTime = jsonObj.getLong("start");
            result.append("Started at: ").append(this.getFormattedDate(startTime)).append("\n");

            Long endTime = jsonObj.getLong("end");
            result.append("Ended at: ").append(this.getFormattedDate(endTime)).append("\n");

            Long duration = jsonObj.getLong("duration");
            result.append("Duration: ").append(duration).append(" ms").append("\n");

            result.append("\n");

            Iterator keys = jsonObj.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                if ("start".equals(key) || "end".equals(key) || "duration".equals(key)) {
                    continue;
                }

                result.append(key).append("\n-->\n");

                // For an array value, getString returns its JSON text, where slashes may appear
                // escaped as \/, so they are unescaped here for reading.
                String value = jsonObj.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    // Convert '\/' to '/'
                    value = value.replace("\\/", "/");
                }

                result.append(value).append("\n\n");
            }

            return result.toString();
        } catch (JSONException e) {
            return json;
        }
    }

    /**
     * Sets syncDir to a child named after the event oid inside the private sync_logs directory,
     * creating it if needed; on any failure syncDir stays null and nothing is logged.
     */
    private void initDir() {
        File dir = ApplicationDelegate.getContext().getDir("sync_logs", Context.MODE_PRIVATE);
        String relativePath = java.io.File.separator+eventOid;
        File eventDirFile = new File(dir.getAbsoluteFile()+relativePath);
        //Check if last directory should exist in this location if not path is invalid
        //Ex. /data/user/0/com.pelnenix.bearing/sync_logs/visionOid needs to have visionOid in
        //path other wise someone could be trying to bypass this exception
        //Ex2. /data/user/0/com.pelnenix.bearing/sync_logs/roguePath ../visionOid
        //this means that you inject your eventOid in this path
        try {
            // Comparing canonical paths rejects an oid whose separators or dot segments would
            // resolve to anything other than a direct child of sync_logs.
            if(TextUtils.equals(dir.getCanonicalPath()+relativePath, eventDirFile.getCanonicalPath())) {
                // A missing directory is created; if a plain file already holds the name, mkdir
                // fails and syncDir stays unset.
                if ((!eventDirFile.exists() || !eventDirFile.isDirectory()) && !eventDirFile.mkdir()) {
                    return;
                }
                syncDir = eventDirFile;
            } else {
                CCLogger.warn(TAG,"initDir()","unable to create logging directory");
            }
        } catch (IOException e) {
            CCLogger.error(TAG,"initDir() ","invalid logging Directory Path",e);
        }
    }

    private File initFile(long startTime) {
        if (!PreferencesHelper.isSyncLoggingEnabled(this.eventOid) &&
                !PreferencesHelper.isSyncErrorLoggingEnabled(this.eventOid)) {
            return null;
        }

        if (syncDir == null) {
            return null;
        }

        File file = new File(syncDir, String.format(Locale.getDefault(), "sync.log.%d", startTime));
        try {
            // createNewFile returns false for an existing name, so a second sync with the same
            // start time gets no file.
            if (file.createNewFile()) {
                // Pruning runs after creation, so the new file counts toward the five kept.
                this.deleteOldest();
                return file;
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "initFile", "Failed to init sync file = " + file.getName(), e);
        }
        return null;
    }

    private void deleteOldest() {
        File[] logs = syncDir.listFiles();
        // With fewer than five files nothing is removed; with exactly five, the loop below does
        // not run.
        if (logs.length < 5) {
            return;
        }

        Arrays.sort(logs, logFileComparator);
        // Delete all from (and including) index 5 onward
        for (int i = logs.length; i > 5; i--) {
            logs[i - 1].delete();
        }
    }

    private void showNotification(String message) {
        if (!PreferencesHelper.areSyncNotificationsEnabled(this.eventOid)) {
            return;
        }

        ThreadSafeToast toast = new ThreadSafeToast(message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Overwrites the sync file with the whole JSON object, since FileWriter without append
     * truncates it first.
     */
    void writeLog() throws IOException {
        FileWriter writer = new FileWriter(syncFile);
        if (!(content instanceof JSONObject)) {
            writer.write(content.toString());
        } else {
            writer.write(JSONObjectInstrumentation.toString(content));
        }
        writer.close();
    }

    private String getFormattedDate(long timestamp) {
        // The formatter prints in the default zone, so that zone's display name is appended to
        // make the time unambiguous.
        return formatter.format(new Date(timestamp)) + " " + TimeZone.getDefault().getDisplayName();
    }
}
