/*
 * Shows a two-button alert whose texts and click behavior depend on an int type kept in the
 * fragment arguments. Type 1 asks the user to pick a data center before logging in. Its positive
 * button stores "us" and its negative one "eu", and either then sends the activity to the login
 * page. Type 2 confirms a switch, and only its positive button acts: it logs the user out and,
 * once logout finishes, flips the stored data center and then goes to login, or shows a
 * connectivity dialog when offline.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class DataCenterSwitchDialog extends DialogFragment implements TraceFieldInterface
{
    /**
     * The type goes into the arguments bundle rather than a field, so onCreateDialog and the click
     * listener can still read it after the framework recreates the fragment.
     */
    public static DataCenterSwitchDialog newInstance(int type)
    {
        DataCenterSwitchDialog dataCenterSwitchDialog = new DataCenterSwitchDialog();

        Bundle args = new Bundle();
        args.putInt("type", type);
        dataCenterSwitchDialog.setArguments(args);

        return dataCenterSwitchDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String dialogTitle = null;
        String dialogMessage = null;
        String positiveButtonName = null;
        String negativeButtonName = null;

        // Types other than 1 and 2 match no case and leave all four texts null.
        int type = getArguments().getInt("type");
        switch(type){
            case 1:{
                dialogTitle = getString(R.string.data_center_planner_login_dialog_title);
                dialogMessage = getString(R.string.data_center_planner_login_dialog_message);
                positiveButtonName = getString(R.string.data_center_planner_login_dialog_us_button);
                negativeButtonName = getString(R.string.data_center_planner_login_dialog_eu_button);
                break;
            }
            case 2:{
                dialogTitle = getString(R.string.data_center_planner_switch_dialog_title);
                dialogMessage = getString(R.string.data_center_planner_switch_dialog_message);
                positiveButtonName = getString(R.string.universal_switch);
                negativeButtonName = getString(R.string.universal_cancel);
                break;
            }
        }

        // Both buttons get their own instance of the same listener, which tells them apart by the
        // which value.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(positiveButtonName,getOnClickListener())
                .setNegativeButton(negativeButtonName, getOnClickListener());

        return builder.create();
    }

    private DialogInterface.OnClickListener getOnClickListener(){
        return ((dialog, which) -> {
            // A click can arrive after the fragment is detached, when getActivity() returns null;
            // nothing is done then.
            if(getActivity() == null){
                return;
            }
            int type = getArguments().getInt("type");
            switch(type) {
                case 1: {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        PreferencesHelper.setSelectedAppDataCenter("us");
                    }
                    else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        PreferencesHelper.setSelectedAppDataCenter("eu");
                    }
                    // Runs after the choice is saved, whichever button was pressed.
                    AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);

                    // Only on phones, and only when the host is an EventDirectoryController, is
                    // the drawer closed as well; tablets skip this step.
                    if(!ApplicationDelegate.isTablet())
                    {
                        if(getActivity() instanceof EventDirectoryController)
                        {
                            ((EventDirectoryController)getActivity()).closeDrawer();
                        }
                    }
                    break;
                }
                case 2:{
                    // In this type Cancel does nothing beyond closing the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The activity is held in a local because the logout callback may run
                        // after the fragment is detached, when getActivity() would return null.
                        FragmentActivity activity = getActivity();
                        AuthenticationHelper.logOut(activity, () -> {
                            // The toggle happens only inside the logout callback, so the data
                            // center flips after logout has completed.
                            PreferencesHelper.toggleDataCenter();
                            if(NetworkAvailabilityCheck.isNetworkAvailable()){
                                AuthenticationHelper.redirectActivityToLoginPage(activity, false, false);
                            }else{
                                SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
                            }
                        });
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void _nr_setTrace(Trace trace)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
