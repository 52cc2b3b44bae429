package com.pelnenix.bearing.client.eventguide.sync;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the latest sync state and tables. Setting a state other than 0 clears the tables.
 */
public class SyncObservable extends Observable {
    protected int _state = 0;
    protected ArrayList<String> _syncedTables = new ArrayList<String>();

    public SyncObservable() {
    }

    public void setSyncedTables(ArrayList<String> tble) {
        // Every call marks the observable as changed, even if the same list is set again.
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
        if (_state != 0) {
            _syncedTables = null;
        }
        setChanged();
    }

    public int getSyncState() {
        return _state;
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
        // State 5 is reported to observers only once; afterwards the state reads as 0.
        if (5 == _state) {
            _state = 0;
        }
    }
}
