/*
 * Single-method interface; the declined dialog itself is passed, so an implementation can read the
 * dialog type from its arguments.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Told when the user declines the optional "log in to sync" dialog; the dialog's arguments hold
 * its type under "optionalLoginDialogType".
 */
public interface DetailOptionallyLoginCallback {
    void onOptionalLoginIgnored(AlertDialogFragment dialog);
}
