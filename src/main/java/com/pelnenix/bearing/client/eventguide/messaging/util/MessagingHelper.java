/*
 * Static entry points that other screens use to reach messaging: one opens the attendee picker for
 * a new conversation and returns its result to the calling activity, and one scans the stored
 * channel list for an existing one-to-one chat. Both compare against the signed-in user's oid from
 * User.getInstance().
 */
package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points of the messaging feature used by other screens.
 */
public final class MessagingHelper {

    /** Request code of the recipient picker; the conversation answers 902 to close it. */
    public static final int REQUEST_PICK_RECIPIENTS = 901;

    private MessagingHelper() {
    }

    /**
     * Opens the recipient picker (type MESSAGE) to start a group or one-to-one conversation.
     * visibleMessageOid is the messaging id of the attendee the message is started from (their
     * profile), who is then already picked; null from the inbox.
     */
    public static void openGroupMessagePicker(@Nullable FragmentActivity activity, @Nullable String visibleMessageOid) {
        if (activity == null) {
            return;
        }
        ArrayList<Attendee> selected = new ArrayList<>();
        // The user's own id is never preselected, and the attendee is looked up by its
        // messaging_id field.
        if (!TextUtils.isEmpty(visibleMessageOid) && !visibleMessageOid.equals(User.getInstance().getOid())) {
            Attendee attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", visibleMessageOid);
            // When no attendee matches, the picker opens with nothing chosen but still receives
            // the id below.
            if (attendee != null) {
                selected.add(attendee);
            }
        }
        android.os.Bundle extras = AttendeePickerActivity.Companion.buildAttendeePickerBundle(
                AttendeePickerViewModel.Type.MESSAGE, new Attendee[0], selected);
        if (!TextUtils.isEmpty(visibleMessageOid)) {
            extras.putString("visibleMessageOid", visibleMessageOid);
        }
        // The picker's result arrives in the activity's onActivityResult under
        // REQUEST_PICK_RECIPIENTS, so the caller recognises it by that code.
        activity.startActivityForResult(AttendeePickerActivity.Companion.buildAttendeePickerIntent(activity, extras),
                REQUEST_PICK_RECIPIENTS);
    }

    /**
     * True when the user has a one-to-one conversation with the given messaging id (from the
     * channel list kept on the device).
     */
    public static boolean hasExchangedMessages(@Nullable String messagingId) {
        if (TextUtils.isEmpty(messagingId)) {
            return false;
        }
        String me = User.getInstance().getOid();
        // Channels are read afresh on every call through a new MessagingSubscriptions, so the
        // answer reflects what is stored at that moment.
        for (MessagingChannel channel : new MessagingSubscriptions().readChannels().values()) {
            List<String> others = channel.getUserOidsExcept(me);
            // Only channels with exactly one other member count: a channel of me, A and B leaves
            // two others and is skipped even when A matches.
            if (others.size() == 1 && messagingId.equals(others.get(0))) {
                return true;
            }
        }
        return false;
    }
}
