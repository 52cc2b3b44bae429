/*
 * Acts as a gate in a request chain: a logged-in user's request goes straight on through proceed,
 * and anyone else sees the Login access dialog. Every dialog outcome ends the request with
 * onRequestCancelled, so this handler never resumes the chain after a login; the positive button
 * also opens the login page. The dialog type is parcelled along with the chain, so a rebuilt chain
 * shows the dialog under the same tag.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.util.request.Request;

/**
 * Lets a request go on only for a logged-in user. Anyone else gets the "you must log in" dialog
 * (shown under the dialog type as its tag): logging in opens the login page; either way the request
 * is cancelled.
 */
public class LoginRequiredRequestHandler extends RequestHandler {

    private String loginRequiredDialogType;

    public LoginRequiredRequestHandler() {
    }

    protected LoginRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    public void setLoginRequiredDialogType(String loginRequiredDialogType) {
        this.loginRequiredDialogType = loginRequiredDialogType;
    }

    @Override
    public void executeRequest(final Request request) {
        // The check runs each time a request reaches this step, not when the chain is built.
        if (AuthenticationHelper.isAuthenticated()) {
            proceed(request);
            return;
        }
        AccessDialogBuilder builder = new AccessDialogBuilder.Login();
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                AuthenticationHelper.redirectActivityToLoginPage(dialog.getActivity(), null);
                // Logging in happens on another screen, so the request is cancelled rather than
                // left waiting; nothing here resumes it after the login.
                request.onRequestCancelled();
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                request.onRequestCancelled();
            }

            @Override
            public void doCancel(AlertDialogFragment dialog) {
                request.onRequestCancelled();
            }
        });
        AlertDialogFragment dialog = builder.build();
        // When the builder gives no dialog, the request is cancelled at once so its callbacks
        // still run.
        if (dialog == null) {
            request.onRequestCancelled();
            return;
        }
        ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialog, loginRequiredDialogType);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in writeToParcel's order: the rest of the chain first, then the dialog type, which
        // may be null.
        loginRequiredDialogType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(loginRequiredDialogType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LoginRequiredRequestHandler> CREATOR = new Parcelable.Creator<LoginRequiredRequestHandler>() {
        @Override
        public LoginRequiredRequestHandler createFromParcel(Parcel in) {
            return new LoginRequiredRequestHandler(in);
        }

        @Override
        public LoginRequiredRequestHandler[] newArray(int size) {
            return new LoginRequiredRequestHandler[size];
        }
    };
}
