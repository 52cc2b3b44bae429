/*
 * Holds the latest sync state code and the tables that sync touched, and passes them to Observer
 * subscribers and to content observers. SyncHandler calls the setters, and each setter marks the
 * observable changed so that notifyObservers() delivers. notifyDataReady() turns the table list
 * into content URI notifications for one event.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentResolver;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SyncObservable extends Observable {
    protected int _state = 0;
    protected ArrayList<String> _syncedTables = new ArrayList<String>();

    public SyncObservable() {
    }

    public void setSyncedTables(ArrayList<String> tble) {
        if (_syncedTables != tble) {
            _syncedTables = tble;
        }
        setChanged();
    }

    public ArrayList<String> getTables() {
        return _syncedTables;
    }

    public void setSyncState(int state) {
        _state = state;
        // Any non-zero state drops the table list, so a table list exists only alongside state 0.
        if (_state != 0) {
            _syncedTables = null;
        }
        setChanged();
    }

    public int getSyncState() {
        return _state;
    }

    /**
     * Tells the content observers of an event that the tables of the last sync changed (all of the
     * event's data when no table list is known).
     */
    public void notifyDataReady(String eventId) {
        if (eventId == null) {
            return;
        }
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        ArrayList<String> tables = _syncedTables;
        // With no table list, the event's root entity URI is notified with descendants included.
        // Otherwise each synced table's URI is notified in turn.
        if (tables == null || tables.isEmpty()) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(eventId, "").build(), null, true);
            return;
        }
        for (String table : tables) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(eventId, table).build(), null);
        }
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
        // State 5 is reset to 0 after notifying, so observers receive it once and later
        // getSyncState() calls read 0.
        if (5 == _state) {
            _state = 0;
        }
    }
}
