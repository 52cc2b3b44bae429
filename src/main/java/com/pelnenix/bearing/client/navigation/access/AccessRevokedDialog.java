/*
 * Shows an alert that cannot be cancelled, telling the user their access was revoked; its only
 * button logs the user out. When a GuideActivity hosts it, the logout goes through that activity's
 * logOut; otherwise AuthenticationHelper.logOut runs with two null arguments. The class implements
 * New Relic's TraceFieldInterface with an empty _nr_setTrace, and onStart and onStop only call the
 * superclass.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class AccessRevokedDialog extends DialogFragment implements TraceFieldInterface {

    public static final String FRAGMENT_TAG = AccessRevokedDialog.class.getSimpleName();

    public AccessRevokedDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.universal_ok, (dialog, which) -> {
            if (getActivity() instanceof GuideActivity) {
                GuideActivity activity = (GuideActivity) getActivity();
                activity.logOut();
            } else {
                AuthenticationHelper.logOut(null, null);
            }
        });

        builder.setTitle(R.string.user_revoked_access_alert_title);
        builder.setMessage(R.string.user_revoked_access_alert_message);

        // With cancelling disabled, back presses and touches outside the dialog don't dismiss it,
        // so the OK button is the only way out.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
