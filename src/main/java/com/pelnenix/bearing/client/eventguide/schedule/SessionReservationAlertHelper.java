/*
 * Turns a failed session reserve or unreserve result into an alert dialog. The event and session
 * are looked up by oid, the failure code is mapped to a string resource through one of two tables
 * chosen by the action, and that string is read. The lookups and string reading run on the calling
 * thread, and only the dialog is built and shown on the main thread through
 * ThreadUtil.runOnMainThread, titled with the session name.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.cvent.oss.android.util.ThreadUtil;
import com.google.common.collect.ImmutableMap;

public class SessionReservationAlertHelper {

	/**
	 * Failure codes for reserving a session. "rules_not_met" and "unknown_failure" share the same
	 * message, and "unknown_failure" must stay in the table because it is the fallback for
	 * unrecognised codes.
	 */
	private static final ImmutableMap<String, Integer> SESSION_REGISTRATION_ERROR_MESSAGES_MAP;
	static {
		final ImmutableMap.Builder<String, Integer> builder = new ImmutableMap.Builder<>();

		builder.put("session_full", R.string.session_capacity_reserve_error_session_full_body);
		builder.put("max_sessions_reached", R.string.session_capacity_reserve_error_max_sessions_reached_body);
		builder.put("max_sessions_reached_other", R.string.session_capacity_reserve_error_max_sessions_reached_other_body);
		builder.put("session_closed", R.string.session_capacity_reserve_error_session_closed_body);
		builder.put("not_allowed_registration_type", R.string.session_capacity_reserve_error_not_allowed_registration_type_body);
		builder.put("not_allowed_admission_item", R.string.session_capacity_reserve_error_not_allowed_admission_item_body);
		builder.put("not_allowed_track", R.string.session_capacity_reserve_error_not_allowed_track_body);
		builder.put("require_fees", R.string.session_capacity_reserve_error_require_fees_body);
		builder.put("already_registered", R.string.session_capacity_reserve_error_already_registered_body);
		builder.put("session_over", R.string.session_capacity_reserve_error_session_over_body);
		builder.put("error_connecting", R.string.session_capacity_reserve_error_error_connecting_body);
		builder.put("schedule_conflict", R.string.session_capacity_reserve_error_schedule_conflict_body);
		builder.put("rules_not_met", R.string.session_capacity_reserve_error_unknown_failure_body);
		builder.put("unknown_failure", R.string.session_capacity_reserve_error_unknown_failure_body);
		builder.put("too_many_requests", R.string.session_capacity_reserve_error_too_many_requests_body);

		SESSION_REGISTRATION_ERROR_MESSAGES_MAP = builder.build();
	}

	/**
	 * Failure codes for unreserving a session; "unknown_failure" is likewise the fallback entry
	 * and must remain.
	 */
	private static final ImmutableMap<String, Integer> SESSION_UNREGISTRATION_ERROR_MESSAGES_MAP;
	static {
		final ImmutableMap.Builder<String, Integer> builder = new ImmutableMap.Builder<>();

		builder.put("min_sessions_required_group", R.string.session_capacity_unreserve_error_min_sessions_required_group_body);
		builder.put("min_sessions_required_other", R.string.session_capacity_unreserve_error_min_sessions_required_other_body);
		builder.put("session_required", R.string.session_capacity_unreserve_error_session_required_body);
		builder.put("session_required_event", R.string.session_capacity_unreserve_error_session_required_event_body);
		builder.put("session_required_track", R.string.session_capacity_unreserve_error_session_required_track_body);
		builder.put("session_required_admission_item", R.string.session_capacity_unreserve_error_session_required_admission_item_body);
		builder.put("error_connecting", R.string.session_capacity_unreserve_error_error_connecting_body);
		builder.put("unknown_failure", R.string.session_capacity_unreserve_error_unknown_failure_body);
		builder.put("too_many_requests", R.string.session_capacity_unreserve_error_too_many_requests_body);

		SESSION_UNREGISTRATION_ERROR_MESSAGES_MAP = builder.build();
	}

	/**
	 * Nothing is shown when either the event or the session is not found. Any action other than
	 * "register", including null, uses the unreserve table.
	 */
	@WorkerThread
	public static void showSessionReservationAlert(final String action, final String eventOid, final String sessionOid, final String failureCode) {
		final Event event = SyncObject.findFirstByOid(Event.class, eventOid);
		final Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
		if (event == null || session == null) {
			// Nothing to show without both the event and the session
			return;
		}

		String message = null;

		if ("register".equals(action)) {
			Integer messageId = SESSION_REGISTRATION_ERROR_MESSAGES_MAP.get(failureCode);
			// The capacity check is null-safe, so a session with no capacity type also gets the
			// unlimited message: "error_connecting" with type "limited" keeps the table entry,
			// while any other type switches to the unlimited-capacity message.
			if ("error_connecting".equals(failureCode) && !"limited".equals(session.getCapacityType())) {
				// Sessions without limited capacity use their own connection error message.
				messageId = R.string.session_unlimited_reserve_error_error_connecting_body;
			}

			// An unknown or null failure code finds no entry, so "foo" ends up with the
			// unknown-failure message. This fallback keeps getString from receiving a null id.
			if (messageId == null) {
				// Fall back to the unknown failure message if the failure code wasn't recognized
				messageId = SESSION_REGISTRATION_ERROR_MESSAGES_MAP.get("unknown_failure");
			}

			message = ApplicationDelegate.getContext().getString(messageId);
		} else {
			Integer messageId = SESSION_UNREGISTRATION_ERROR_MESSAGES_MAP.get(failureCode);
			// Same override as for reserving, using the unreserve variant of the unlimited
			// connection message.
			if ("error_connecting".equals(failureCode) && !"limited".equals(session.getCapacityType())) {
				// Sessions without limited capacity use their own connection error message.
				messageId = R.string.session_unlimited_unreserve_error_error_connecting_body;
			}

			if (messageId == null) {
				// Fall back to the unknown failure message if the failure code wasn't recognized
				messageId = SESSION_UNREGISTRATION_ERROR_MESSAGES_MAP.get("unknown_failure");
			}

			message = ApplicationDelegate.getContext().getString(messageId);
		}

		final String name = session.getName();
		// The message is assigned in two branches, so it is copied into a final local before the
		// lambda can capture it.
		final String messageFinal = message;

		ThreadUtil.runOnMainThread(() -> {
			final Context context = ApplicationDelegate.getContext();
			// Checked on the main thread because the dialog is shown through the application
			// context, cast to ApplicationDelegate.
			if (context == null) {
				return;
			}

			// Show error message.
			DefaultAlertDialogFragment.Builder fragmentBuilder = new DefaultAlertDialogFragment.Builder();
			// The dialog has only a positive OK button, and its title is the session name read on
			// the worker thread.
			fragmentBuilder.setTitle(name);
			fragmentBuilder.setMessage(messageFinal);
			fragmentBuilder.setPositiveButtonText(R.string.universal_ok);
			((ApplicationDelegate)context).showDialog(fragmentBuilder.build(), DefaultAlertDialogFragment.TAG);
		});
	}
}
