/*
 * Renames the worker thread to the subclass's simple name for the length of doNamedInBackground,
 * then puts the old name back.
 */
package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while it runs, so thread dumps
 * and logs tell which task is working. Subclasses implement doNamedInBackground.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground();

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        String name = getClass().getSimpleName();
        // Anonymous subclasses have an empty simple name, so the binary name, such as Outer$1, is
        // used instead.
        if (name.isEmpty()) {
            name = getClass().getName();
        }
        thread.setName(name);
        try {
            return doNamedInBackground();
        } finally {
            // Restored even when the task throws, since the pool thread goes on to run later
            // tasks.
            thread.setName(previousName);
        }
    }
}
