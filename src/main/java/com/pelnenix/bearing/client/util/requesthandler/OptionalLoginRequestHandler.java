/*
 * Acts as an optional login step in a request chain. The request goes on at once for a logged-in
 * user or when no app setting key is set; otherwise the LoginToSync dialog built for that key is
 * shown under a fixed tag. Only the positive button stops the request, cancelling it after opening
 * the login page; declining or dismissing resumes the chain with proceed. A null dialog from the
 * builder also lets the request go on.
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
 * Offers a user who is not logged in to log in so the change is synced ("log in to sync"), once
 * per app setting key. Logging in opens the login page and cancels the request; declining lets it
 * go on locally, as it does when the offer was already made or the user is logged in.
 */
public class OptionalLoginRequestHandler extends RequestHandler {
    private static final String DIALOG_TAG = "optional_login_request_dialog";

    private String appSettingCheckKey;

    public OptionalLoginRequestHandler() {
    }

    protected OptionalLoginRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    public void setAppSettingCheckKey(String appSettingCheckKey) {
        this.appSettingCheckKey = appSettingCheckKey;
    }

    @Override
    public void executeRequest(final Request request) {
        // A null key skips the dialog entirely, exactly as being logged in does.
        if (AuthenticationHelper.isAuthenticated() || appSettingCheckKey == null) {
            proceed(request);
            return;
        }
        AlertDialogFragment dialog = new AccessDialogBuilder.LoginToSync(appSettingCheckKey, null,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        AuthenticationHelper.redirectActivityToLoginPage(dialog.getActivity(), null);
                        // Unlike a decline, choosing to log in ends this request; it is not
                        // resumed after the login.
                        request.onRequestCancelled();
                    }

                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        // proceed runs from the dialog callback, after executeRequest has already
                        // returned, so the next handlers run only when the button is pressed.
                        proceed(request);
                    }

                    @Override
                    public void doCancel(AlertDialogFragment dialog) {
                        proceed(request);
                    }
                }).build();
        if (dialog == null) {
            // Offered before: the request goes on without asking again.
            proceed(request);
            return;
        }
        ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialog, DIALOG_TAG);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in writeToParcel's order: the rest of the chain, then the key; a null key reads
        // back as null.
        appSettingCheckKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(appSettingCheckKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OptionalLoginRequestHandler> CREATOR = new Parcelable.Creator<OptionalLoginRequestHandler>() {
        @Override
        public OptionalLoginRequestHandler createFromParcel(Parcel in) {
            return new OptionalLoginRequestHandler(in);
        }

        @Override
        public OptionalLoginRequestHandler[] newArray(int size) {
            return new OptionalLoginRequestHandler[size];
        }
    };
}
