package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Headless fragment (tag {@value #TAG}) of a screen that asks the user to log in before content
 * that needs it: it builds and shows the login dialogs and sends the user to the login page.
 */
public class AccessHandler extends Fragment {
    public static final String TAG = "access_handler";
    private static final String LOGIN_DIALOG_TAG = "access_handler_login_dialog";

    /**
     * @return the handler of the screen the context belongs to (added to it when missing), or null
     * when the context is not a screen's
     */
    @Nullable
    public static AccessHandler get(@Nullable Context context) {
        FragmentActivity activity = findActivity(context);
        if (activity == null) {
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment existing = fragmentManager.findFragmentByTag(TAG);
        if (existing instanceof AccessHandler) {
            return (AccessHandler) existing;
        }
        if (fragmentManager.isStateSaved() || fragmentManager.isDestroyed()) {
            return null;
        }
        AccessHandler handler = new AccessHandler();
        try {
            fragmentManager.beginTransaction().add(handler, TAG).commitNow();
        } catch (IllegalStateException running) {
            // asked from a lifecycle call the fragment manager is running: added right after it
            fragmentManager.beginTransaction().add(handler, TAG).commit();
        }
        return handler;
    }

    @Nullable
    private static FragmentActivity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void showGenericErrorToast() {
        Context context = ApplicationDelegate.getContext();
        Toast.makeText(context, R.string.universal_server_request_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * @return the "you must log in" dialog whose login button opens the login page, which then
     * goes on to {@code nxUrl}
     */
    @Nullable
    public AccessDialogBuilder getLoginDialog(@Nullable final String nxUrl) {
        AccessDialogBuilder builder = new AccessDialogBuilder.Login();
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                AuthenticationHelper.redirectActivityToLoginPage(getLoginContext(), nxUrl);
            }
        });
        return builder;
    }

    /**
     * Asks a user who is not logged in to log in. {@code loginToSync}: the optional "log in to sync"
     * dialog, shown once per {@code syncKey}; otherwise the "you must log in" dialog.
     *
     * @param actionName name of the action that wants the login
     * @param nxUrl      where the login page goes on to
     */
    public void redirectToLoginPage(boolean loginToSync, @Nullable String syncKey, @Nullable String actionName,
                                    @Nullable final String nxUrl) {
        if (AuthenticationHelper.isAuthenticated() || !isAdded()) {
            return;
        }
        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                AuthenticationHelper.redirectActivityToLoginPage(getLoginContext(), nxUrl);
            }
        };
        AccessDialogBuilder builder;
        if (loginToSync && syncKey != null) {
            builder = new AccessDialogBuilder.LoginToSync(syncKey, actionName, delegate);
        } else {
            builder = new AccessDialogBuilder.Login();
            builder.setOnClickDelegate(delegate);
        }
        AlertDialogFragment dialog = builder.build();
        if (dialog != null && !getParentFragmentManager().isStateSaved()) {
            dialog.show(getParentFragmentManager(), LOGIN_DIALOG_TAG);
        }
    }

    @NonNull
    private Context getLoginContext() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity : ApplicationDelegate.getContext();
    }
}
