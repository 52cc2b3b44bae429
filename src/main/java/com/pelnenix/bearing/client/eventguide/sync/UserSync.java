/*
 * Sync task that refreshes the current User on the calling thread, then reports completion through
 * SyncTaskHelper, optionally to a reply Messenger.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserSync implements ISyncTask {

	private final AtomicBoolean interrupt;
	
	public UserSync(AtomicBoolean interrupt) {
		// The flag is shared with the creator, so interrupt sets the very object they passed in.
		this.interrupt = interrupt;
	}
	
	@Override
	public void sync() {
		sync(null);
	}

	@Override
	public void sync(Messenger replyTo) {
		User.getInstance().updateSynchronously();
		// The done message goes out only after updateSynchronously returns.
		SyncTaskHelper.sendDoneMessage(this, replyTo);
	}

	@Override
	public void interrupt() {
		interrupt.set(true);
	}

}
