/*
 * Builds the alert dialogs for actions that need a login, a network connection or access that has
 * changed. Each concrete builder holds an optional click listener. In build it passes that
 * listener with a Type to the static buildDialog, which picks the title, message and button string
 * resources for that Type through AccessDialog.buildDialog and tags the result with the Type. A
 * builder may return null when no dialog should appear, so callers check the result before showing
 * it.
 */
package com.pelnenix.bearing.client.navigation.access;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

public abstract class AccessDialogBuilder {

    /**
     * Optional listener handed to every dialog this builder makes. It may be null.
     */
    private AlertDialogFragment.DialogOnClickListener listener;

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return listener;
    }

    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private no-argument constructor that Login and Simple use. They start with no
     * listener until setOnClickDelegate is called.
     */
    AccessDialogBuilder() {

    }

    /**
     * A null listener is ignored, so the field simply stays null.
     */
    public AccessDialogBuilder(@Nullable AlertDialogFragment.DialogOnClickListener onClickListener) {
        if(onClickListener != null) {
            setOnClickDelegate(onClickListener);
        }
    }

    protected AlertDialogFragment buildDialog(int dialogTitleResId,
                                              int dialogMessageResId,
                                              int positiveTextResourceId,
                                              int negativeTextResourceId,
                                              AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment answer = AlertDialogFragment.newInstance();
        answer.setDelegate(delegate);
        answer.setArguments(dialogTitleResId, dialogMessageResId, positiveTextResourceId, negativeTextResourceId);
        return answer;
    }

    @Nullable
    protected static AccessDialog buildDialog(@NonNull Type type, @Nullable AlertDialogFragment.DialogOnClickListener delegate) {
        AccessDialog answer = null;
        switch (type) {
            case LOGIN:
                answer = AccessDialog.buildDialog(R.string.universal_must_be_logged_in, R.string.universal_log_in_to_continue, R.string.universal_login_action, R.string.universal_close, delegate, true);
                break;
            case LOGIN_TO_SYNC:
                answer = AccessDialog.buildDialog(R.string.optional_login_dialog_title, R.string.optional_login_dialog_body, R.string.universal_login_action, R.string.universal_continue, delegate, true);
                break;
            case NETWORK_CONNECTION_FAILURE:
                answer = AccessDialog.buildDialog(R.string.universal_connection_failure, R.string.universal_check_connectivity, R.string.universal_ok, -1, delegate, true);
                break;
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                answer = AccessDialog.buildDialog(R.string.restricted_access_dialog_title, R.string.access_removed_contact_planner_dialog_message, R.string.universal_close, -1, delegate, true);
                break;
            case ACCESS_REVOKED:
                answer = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_published_event, R.string.universal_continue, -1, delegate, false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                answer = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_preview_event, R.string.universal_continue, -1, delegate, false);
                break;
        }
        if(answer != null) {
            answer.setType(type);
        }
        return answer;
    }

    @Nullable
    public abstract AlertDialogFragment build();

    public enum Type {
        LOGIN, LOGIN_TO_SYNC, ACCESS_REVOKED_PREVIEW, ACCESS_REVOKED_RESTRICTED_ACCESS, ACCESS_REVOKED, NETWORK_CONNECTION_FAILURE
    }

    public static class Login extends AccessDialogBuilder {
        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
            return buildDialog(Type.LOGIN, delegate);
        }
    }

    /**
     * To utilize, call build and store the result. If the result is not null, show it.
     */
    public static class Simple extends AccessDialogBuilder {
        /**
         * Fixed at construction. A null type would throw a NullPointerException from the switch in
         * the static buildDialog.
         */
        private final Type type;

        public Simple(final Type type) {
            this.type = type;
        }

        @Nullable
        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
            return buildDialog(type, delegate);
        }
    }

    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {

        /**
         * Name of the AppSetting that this builder checks and then sets to true when it returns a
         * dialog.
         */
        private String syncKey;

        public LoginToSync(String key, String actionName, AlertDialogFragment.DialogOnClickListener delegate) {
            super(delegate);
            this.syncKey = key;
        }

        @Override
        public AlertDialogFragment build() {
            // Saves the setting as true before returning the dialog. From then on, once the
            // setting reads as enabled, later builds for the same key return null and the prompt
            // is not repeated.
            if (!AppSetting.settingEnabledForKey(syncKey)) {
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
                AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
                return AccessDialogBuilder.buildDialog(Type.LOGIN_TO_SYNC, delegate);
            }
            return null;
        }
    }

    public interface SyncableActionHandler {
        boolean onPositiveButtonClick();
    }
}
