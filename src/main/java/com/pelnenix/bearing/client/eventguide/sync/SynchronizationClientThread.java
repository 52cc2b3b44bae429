/*
 * Base for worker threads that run doSyncTask repeatedly at lowest priority, sleeping
 * getPollInterval milliseconds between passes, until the thread is interrupted. interrupt also
 * sets a kill flag that subclasses can read through getThreadKilled while a pass is running.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Looper;
import android.text.format.DateUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SynchronizationClientThread extends Thread {

	private final AtomicBoolean _killThread = new AtomicBoolean();
	private final AtomicBoolean _isSyncing = new AtomicBoolean();
	protected AtomicBoolean getIsSyncing() { return _isSyncing; }
	
	public boolean isSyncing() {	return _isSyncing.get();	}

	protected AtomicBoolean getThreadKilled() { return _killThread; }
	
	/*
	 * Constructors
	 */
	public SynchronizationClientThread(String name) {
		super(name);
	}
	
	/*
	 * Overrides
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		// The flag stays set even after Thread.interrupted clears the interrupt status inside run.
		_killThread.set(true);
	}
	
	@Override 
	public void run() {
		super.run();
		
		setPriority(Thread.MIN_PRIORITY);
		// The thread holds its own monitor for the whole of its run.
		synchronized(this) {
			
			try{
			// Gives this thread a Looper so Handlers created during doSyncTask can be constructed;
			// Looper.loop is not called here.
			Looper.prepare();
			
			// Thread.interrupted clears the status as it reads it, while an interrupt during sleep
			// or doSyncTask ends the loop through the catch below.
			while(!Thread.interrupted()) {
				doSyncTask();
				Thread.sleep(getPollInterval());
			}
			}
			catch(InterruptedException e) {
				// Expected behavior, thread killer interrupted.
			}
		}
	}
	
	/*
	 * Abstract Methods
	 */
	protected abstract void doSyncTask() throws InterruptedException;
	
	protected long getPollInterval() {
		// One minute by default; subclasses may override it.
		return DateUtils.MINUTE_IN_MILLIS;
	}
	
}
