/*
 * Process-wide uncaught exception handler that writes the crashing thread's name and stack trace
 * to crash_report.txt in the app's files dir. Afterwards it passes the exception on to whichever
 * default handler was set before it. A later start can check for the file with crashReportExists
 * and remove it with deleteCrashReport. The instance is a lazily created singleton, and install
 * must be called for any report to be written.
 */
package com.pelnenix.util;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to a file in the app's files dir, so the next start
 * (diagnostic tools) can tell a crash report exists.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    static final String CRASH_REPORT_FILE = "crash_report.txt";

    private static CrashReporter instance;
    /**
     * This is the default handler found at install time. It is called after the report is written
     * so the usual crash handling, such as ending the process, still happens.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean installed;

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Installs this reporter as the default uncaught exception handler, chaining the previous one;
     * once per process, so a handler that later wraps this one is not wrapped in turn.
     */
    public synchronized void install() {
        if (!installed) {
            installed = true;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public File getCrashReportFile() {
        Context context = ApplicationDelegate.getContext();
        return new File(context.getFilesDir(), CRASH_REPORT_FILE);
    }

    public boolean crashReportExists() {
        File file = getCrashReportFile();
        // A file that exists but is empty, for example because a write failed midway, does not
        // count as a report.
        return file.exists() && file.length() > 0;
    }

    public void deleteCrashReport() {
        //noinspection ResultOfMethodCallIgnored
        getCrashReportFile().delete();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Passing false to FileWriter overwrites the file, so only the latest crash is kept.
        try (PrintWriter writer = new PrintWriter(new FileWriter(getCrashReportFile(), false))) {
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (IOException | RuntimeException ignored) {
            // nothing more can be done while crashing
        }
        // Without this hand-off, the thread would end with no further crash handling by the
        // system.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
