/*
 * Sends schedule item and invitee changes to the server through one shared CompassHubHandler. Each
 * request URL is built from a typed base with oids appended as path segments. Updates, invitee
 * calls and deletes are sent only when the user is authenticated, while adding a schedule item is
 * sent on every call. deleteFromSchedule also removes the item from the local database, whatever
 * the network result.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

/**
 * Functions for adding and removing schedule items.
 */
public class MyScheduleSyncHelper {

	/**
	 * One static handler created at class load and used by every method here.
	 */
	private static CompassHubHandler handler = new CompassHubHandler();

	public static void updateScheduleItem(ScheduleItem item) {
		if (AuthenticationHelper.isAuthenticated()) {
			CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL);
			// The update URL is the V3_MY_SCHEDULE_UPDATE_ITEM_URL base followed by the item oid
			// as one encoded path segment.
			uriBuilder.appendEncodedPath(item.getOid());
			String ccurl = uriBuilder.toString();
            handler.doUpdate(ccurl, item, null, true);
		}
	}

	public static void addToSchedule(ScheduleItem item) {
		addToSchedule(item, null);
	}

	public static void addToSchedule(ScheduleItem item, HttpClientResultCallback callback) {
		// No authentication check here: every call builds the add URL and passes it to doCreate,
		// with a null callback when the one-argument overload is used.
		String ccurl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL).toString();
		handler.doCreate(ccurl, item, callback);
	}

	public static boolean updateInvitee(ScheduleItemInvitee invitee) {
		if (AuthenticationHelper.isAuthenticated()) {
			CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
			// Resulting path is base/{schedule item oid}/schedule_item_invitees/{invitee oid};
			// addToInvitees uses the same base but stops before the invitee oid.
			uriBuilder.appendEncodedPath(invitee.getScheduleItemOID());
			uriBuilder.appendEncodedPath("schedule_item_invitees");
			uriBuilder.appendEncodedPath(invitee.getOid());
			String ccurl = uriBuilder.toString();

			return handler.doUpdate(ccurl, invitee, null, true);
		}
		// A signed-out user gets true, the same value as a successful online sync, even though
		// nothing was sent.
		return true;
	}

	public static void addToInvitees(ScheduleItemInvitee invitee) {
		if (AuthenticationHelper.isAuthenticated()) {
			CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
			uriBuilder.appendEncodedPath(invitee.getScheduleItemOID());
			uriBuilder.appendEncodedPath("schedule_item_invitees");
			String ccurl = uriBuilder.toString();

			handler.doCreate(ccurl, invitee);
		}
	}

	/**
	 * Does the network delete and (regardless of the result), removes the item from the local
	 * database.
	 * @param item The schedule item to be deleted.
	 * @return true if not authenticated, otherwise the result of the network delete.
	 */
	@WorkerThread
	public static boolean deleteFromSchedule(@NonNull final ScheduleItem item) {
		// Starts as true so an unauthenticated delete reports as online; only the doDelete result
		// can make it false.
		boolean isOnlineSync = true;
		if (AuthenticationHelper.isAuthenticated()) {
		    CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL);
		    uriBuilder.appendEncodedPath(item.getOid());
		    String ccurl = uriBuilder.toString();
		    isOnlineSync = handler.doDelete(ccurl, item);
        }
		item.delete(); // Remove our schedule item regardless of the result of the network call.
		return isOnlineSync;
	}

}
