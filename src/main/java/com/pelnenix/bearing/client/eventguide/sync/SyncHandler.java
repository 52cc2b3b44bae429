/*
 * Turns sync messages into SyncObservable updates on this handler's looper. A message without obj
 * sets the state to its what code and clears the table list. A message whose obj is an ArrayList
 * of table names stores those tables with state 0. Both kinds notify observers.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class SyncHandler extends Handler {
    protected SyncObservable _observable;

    public SyncHandler() {
        super();
        _observable = new SyncObservable();
    }

    public SyncObservable getObservable() {
        return _observable;
    }

    @Override
    public void handleMessage(Message incomingMessage) {
        if (incomingMessage == null) {
            return;
        }

        if (incomingMessage.obj == null) {
            final int what = incomingMessage.what;

            _observable.setSyncedTables(null);
            _observable.setSyncState(what);
            _observable.notifyObservers();
        }

        Object obj = incomingMessage.obj;
        // A message whose obj is of any other type, such as an Integer, changes nothing here.
        if (obj instanceof ArrayList) {
            ArrayList<String> syncedTbls = (ArrayList<String>) obj;

            _observable.setSyncedTables(syncedTbls);
            _observable.setSyncState(0);
            _observable.notifyObservers();
        }
    }
}
