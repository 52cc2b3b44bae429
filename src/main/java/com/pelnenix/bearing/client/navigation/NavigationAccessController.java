/*
 * Decides whether navigation to a URL may go straight to content or must first show a login wall,
 * based on the active event and the user. A static table, filled once when the class loads, maps
 * each combination of four flags (logged in, invite-only event, locked content, attendee) to an
 * AuthenticationAction. getAuthenticationAction gathers those flags from the selected event, the
 * launch item or a locked-content check, and the authentication state, then asks
 * AuthenticationFactors to look the combination up. Flag combinations with no table entry fall
 * back to PROCEED_TO_CONTENT.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

public class NavigationAccessController {
	private static final String TAG = "NavigationAccessController";
	
	/**
	 * Holds five entries, one per distinct key; a key is found by its bitmask, so two AccessMask
	 * objects built from the same four flags find the same entry.
	 */
	private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();

	static {
		// Runs after the map field above is initialised, because static initialisers run in
		// textual order; if the two were swapped, the puts would hit a null map.
		initAccessConditions();
	}

	/**
	 * Immutable key that packs four booleans into one int, so hashCode and equals compare only
	 * that int.
	 */
	private static class AccessMask {
		private int mask;

		public AccessMask(boolean loggedIn, boolean inviteOnly, boolean locked, boolean attendee) {
			this.mask = generateBitmask(loggedIn, inviteOnly, locked, attendee);
		}

		protected int getMask() {
			return mask;
		}

		@Override
		public int hashCode() {
			return mask;
		}

		@Override
		public String toString() {
			return maskToString(mask);
		}

		/**
		 * Each flag sets its own hex digit, so no flag can clear or overlap another; for example
		 * loggedIn and attendee give 0x100000 | 0x100 = 0x100100.
		 */
		private Integer generateBitmask(boolean loggedIn, boolean inviteOnly, boolean locked, boolean attendee) {
			int mask = 0;

			if (loggedIn) {
				mask = mask | 0X100000;
			}

			if (inviteOnly) {
				mask = mask | 0X10000;
			}

			if (locked) {
				mask = mask | 0X1000;
			}

			if (attendee) {
				mask = mask | 0X100;
			}

			return mask;
		}

		private String maskToString(int mask) {
			StringBuilder maskBuilder = new StringBuilder();
			maskBuilder.append("isLoggedIn=").append(isLoggedIn(mask));
			maskBuilder.append(" isInviteOnly=").append(isInviteOnly(mask));
			maskBuilder.append(" isLocked=").append(isLocked(mask));
			maskBuilder.append(" isAttendee=").append(isAttendee(mask));
			return maskBuilder.toString();
		}

		@Override
		public boolean equals(Object thatObj) {
			// Two masks are equal exactly when their packed ints match; any other type falls back
			// to identity equality and is never equal.
			if (thatObj instanceof AccessMask) {
				return ((AccessMask)thatObj).getMask() == this.getMask();
			}
			return super.equals(thatObj);
		}

		private boolean isAttendee(int mask) {
			return (mask & 0X100) == 0X100;
		}

		private boolean isInviteOnly(int mask) {
			return (mask & 0X10000) == 0X10000;
		}

		private boolean isLocked(int mask) {
			return (mask & 0X1000) == 0X1000;
		}

		private boolean isLoggedIn(int mask) {
			return (mask & 0X100000) == 0X100000;
		}

	}

	private class AuthenticationFactors {
		public AuthenticationAction getAuthenticationAction(boolean inviteOnly, boolean locked, boolean loggedIn, boolean attendee, @Nullable String navUrl) {
			final boolean isAttendeeNavUrl =  (navUrl != null && navUrl.startsWith("nx://attendees"));
			if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") && isAttendeeNavUrl) {
				return AuthenticationAction.PROCEED_TO_CONTENT;
			} else {
				final AuthenticationAction authenticationAction = accessConditionMap.get(new AccessMask(loggedIn,
						inviteOnly, locked, attendee));

				// Combinations not in the table, such as logged in but not an attendee, resolve to
				// PROCEED_TO_CONTENT.
				return authenticationAction != null ? authenticationAction : AuthenticationAction.PROCEED_TO_CONTENT;
			}
		}
	}

	public enum AuthenticationAction {
		PROCEED_TO_CONTENT,
		MUST_LOGIN_TO_PROCEED,
		REMOVED_FROM_EVENT,
		MUST_BE_VISIBLE_TO_PROCEED
	}

	private AuthenticationFactors authenticationFactors = new AuthenticationFactors();

	//sanity check: does the url require a more or less authenticated view than I'm currently operating under?
	@WorkerThread
	public final AuthenticationAction getAuthenticationAction(String url, Context context, LaunchItem launchItem) {

		AuthenticationAction authenticationAction = AuthenticationAction.PROCEED_TO_CONTENT;
		// With no active event no flag is evaluated and the result stays PROCEED_TO_CONTENT.
		if (ActiveEventHelper.getActiveEvent(context)  != null) {
			boolean locked = false;
			final boolean inviteOnly = isEventInviteOnly();

			if (null == launchItem) {
				String strippedUrl = NavigatorUrl.strip(url, "context");

				//find if the url is locked and if we're an authenticated user
				//if config objects are not yet synced, we don't have a launch item, so get the locked status another way

				if (context instanceof LockedContentService.LockedContentVerifier) {
					try {
						locked = ((LockedContentService.LockedContentVerifier) context).isLocked(strippedUrl);
					} catch (LockedContentService.InitializationError initError) {
						// If the verifier cannot initialise, the locked status comes from the
						// stored launch item instead; a missing item counts as not locked.
						CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + initError.getMessage());
						launchItem = getLaunchItem(strippedUrl);
						locked = launchItem != null ? launchItem.isLocked() : false;
					}
				} else {
					launchItem = getLaunchItem(strippedUrl);
					locked = launchItem != null ? launchItem.isLocked() : false;
				}

			} else {
				locked = launchItem.isLocked();
			}

			final boolean loggedIn = AuthenticationHelper.isAuthenticated();
			final boolean isAttendee = isUserOnAttendeeList();

			authenticationAction = authenticationFactors.getAuthenticationAction(inviteOnly, locked, loggedIn, isAttendee, url);
		}

		return authenticationAction;
	}

	@WorkerThread
	private LaunchItem getLaunchItem(String url)
	{
		// Returns the first stored LaunchItem whose url field equals the given string, or null if
		// there is none.
		return SyncObject.findFirstByField(LaunchItem.class, "url", url);
	}

	private static boolean isEventInviteOnly()
	{
		Event event = Event.getSelectedEvent();
		if (null == event)
		{
			// No selected event counts as a public event.
			return false;
		}
		else
		{
			return event.isInviteOnly();
		}
	}

	public static boolean canUserJoinAttendeeList() {

		Event event = Event.getSelectedEvent();

		if(null == event){
			return false;
		}

		// The last clause requires a public event, which makes the first clause true whenever it
		// matters; so the result is true only when a selected event exists, is not invite-only,
		// and the user is not already on its attendee list.
		return ((AuthenticationHelper.isAuthenticated()|| !Event.getSelectedEvent().isInviteOnly())
				&& !isUserOnAttendeeList()
				&& !Event.getSelectedEvent().isInviteOnly());
	}

	public static boolean isUserOnAttendeeList() {
		SyncObject event = Event.getSelectedEvent();

		if (null == event) {
			return false;
		}

		User user = User.getInstance();

		// True only for an authenticated user whose User instance exists and is associated with
		// the selected event's oid.
		return (user != null && AuthenticationHelper.isAuthenticated() && user.isAssociatedWithEvent(event.getOid()));
	}

	private static void initAccessConditions() {
		// Every key inserted by the two methods is distinct, so their order does not change the
		// table.
		initAuthenticated();
		initUnauthenticated();
	}

	// @formatter:off
	// - Unauthenticated Behaviors -
	private static void initUnauthenticated() {

		// Public Event && Public Content Area = NO WALL
		accessConditionMap.put(new AccessMask(false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);

		// Public Event && Private Content Area = WALL
		accessConditionMap.put(new AccessMask(false, false, true, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);

		// Private Event && Public Content Area = NO WALL
		accessConditionMap.put(new AccessMask(false, true, false, false), AuthenticationAction.PROCEED_TO_CONTENT);

		// Private Event && Private Content Area = WALL
		accessConditionMap.put(new AccessMask(false, true, true, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
	}

	// - Authenticated Behaviors -
	private static void initAuthenticated() {

		// Public Event && Public Content Area && Attendee = NO WALL
		accessConditionMap.put(new AccessMask(true, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);
	}
	// @formatter:on
}
