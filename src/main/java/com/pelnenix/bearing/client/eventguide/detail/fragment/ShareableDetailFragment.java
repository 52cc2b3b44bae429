/*
 * Adds a share action to a detail screen for a synced object and runs the share flow behind it.
 * The share menu item appears only when a sharing flag and an opened-event check both pass.
 * Tapping it shows a list of share options if the selected event allows external sharing, and
 * otherwise starts an attendee visibility check. The check reports back through local broadcasts,
 * handled by a receiver that lives from onStart to onStop; it shows or dismisses a progress dialog
 * and opens the social post screen. The sharing flag is set once, carried across recreation in the
 * saved state, and cleared when the data model fails to load.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCUserActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendees.VisibilityRequirements;
import com.pelnenix.bearing.client.eventguide.detail.EmbeddedVideoHelper;
import com.pelnenix.bearing.client.eventguide.dialog.ListDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragmentKt;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Since DetailFragments can have associated socialShare functionality,
 * this class contains the method and interface that social shareable
 * detail objects should use in order to support social sharing.
 */

public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment<T> {

    /**
     * Set in buildOtherObjects, saved under "social_sharing_state", forced to false when fetching
     * ends without a data model, and read when the options menu is built.
     */
    private boolean isSocialSharingEnabledForEvent;

    /**
     * Created on the first registration and reused on later onStart calls, so the instance
     * unregistered in onStop is the same one that was registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Shared by the receiver, getProgressDialog and removeProgressDialog; null means no dialog is
     * being tracked, and it is reset to null after each dismissal so the next start-spinner
     * broadcast builds a fresh one.
     */
    private ThemedProgressDialogFragment progressDialog;

    private SocialSharingHandler socialSharingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment is being recreated, so a share list dialog may still be
        // on screen and needs a delegate that points at this new instance.
        if (savedInstanceState != null) {
            restoreDialogFragmentListeners();
        }
        // Used only by openAppChooser to build the chooser intent.
        socialSharingHandler = new SocialSharingHandler();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Social Share
        OpenedEvent openedEvent = new OpenedEvent();
        // Both checks must pass; since onFinishFetchingAllRelatedObjects invalidates the menu,
        // this runs again once related data has loaded and the flag may have changed.
        if (isSocialSharingEnabledForEvent && openedEvent.isAllSocialEnabled()) {
            inflater.inflate(R.menu.detail_fragment_shared, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Returning true consumes the share tap; every other item falls through to the superclass.
        if (itemId == R.id.action_share) {
            onShare();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts from the visibility check are handled only between onStart and onStop, since
        // the receiver is removed in onStop.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    /**
     * Lazily creates the dialog so callers and the receiver work on the same instance until
     * removeProgressDialog drops it.
     */
    public ThemedProgressDialogFragment getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialogFragment();
        }
        return progressDialog;
    }

    public void removeProgressDialog() {
        progressDialog = null;
    }


	/**
	 * Method which registers a BroadcastReceiver with the system in order
	 * to get Broadcasted notifications in regard to social sharing
	 * visibility checks on social shareable objects.
	 */

    private void registerBroadcastReceiver() {
        // Building the receiver only once keeps registration and unregistration on one object
        // across repeated start/stop cycles.
        if (receiver == null) { // cache the receiver
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // A broadcast with a null or empty action is ignored before the switch.
                    if (TextUtils.isEmpty(action)) return;

                    switch (action) {
                        // The visibility check passed: stop the spinner, then share this
                        // fragment's own record, identified by its table name and oid, as an
                        // ENTITY share.
                        case "com.pelnenix.visibilityDetailShare":
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            progressDialog = null;

                            SharedItem sharedItem = SharedItem.build(getTableName(), getOid(), CompassItem.ShareType.ENTITY);

                            showShareDialog(sharedItem);
                            break;
                        case "com.pelnenix.visibilityStartSpinner":
                            // Reuses a tracked dialog, and the isAdded check stops a repeated
                            // start broadcast from showing it twice.
                            if (progressDialog == null) {
                                progressDialog = new ThemedProgressDialogFragment();
                            }
                            if (!progressDialog.isAdded()) {
                                progressDialog.show(getParentFragmentManager(), "themed_progress_dialog_fragment");
                            }
                            break;
                        case "com.pelnenix.visibilityFinishSpinner":
                            ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
                            progressDialog = null;
                            break;
                    }
                }
            };
        }

        // set the filter and register the receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.visibilityDetailShare");
        intentFilter.addAction("com.pelnenix.visibilityStartSpinner");
        intentFilter.addAction("com.pelnenix.visibilityFinishSpinner");
        // All three visibility actions go to one receiver; the embedded-video receiver is
        // registered alongside it and removed with it in unregisterBroadcastReceiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);

        Context context = getContext();
        if (context != null) {
            EmbeddedVideoHelper.registerEmbeddedVideoReceiver(context);
        }
    }


	/**
	 * Method which unregisters the receivers registered in
	 * registerBroadcastReceiver.
	 */

    private void unregisterBroadcastReceiver() {
        // onStop always follows onStart, so receiver has been created by the time this runs.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        Context context = getContext();
        if (context != null) {
            EmbeddedVideoHelper.unregisterEmbeddedVideoReceiver(context);
        }
    }

    protected boolean isSocialSharingEnabledForEvent() {
        return this.isSocialSharingEnabledForEvent;
    }


	/**
	 * Method which is called in order to share the social shareable object
	 * represented by this DetailFragment.  Shows the share options if the
	 * event has external sharing enabled, otherwise checks user visibility
	 * requirements.
	 */

    private void onShare() {

        // With no selected event the share tap does nothing.
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return;
        }

        // The options come from R.array.social_share_options, and their positions must match cases
        // 0, 1 and 2 in createListener.
        if (selectedEvent.featureEnabled(Event.Feature.EXTERNAL_SHARING)) {
            final ListDialogFragment.ListDialogOnClickListenerDelegate listener = getDialogListItemOnClickListenerDelegate();
            ListDialogFragment listDialogFragment = ListDialogFragment.buildDialog(R.string.detail_page_share_title,
                    R.array.social_share_options,
                    ListDialogFragment.ChoiceMode.NONE);
            listDialogFragment.setDialogOnClickDelegate(listener);
            listDialogFragment.show(getParentFragmentManager());

        } else {
            // The detail-share action passed here is the one the receiver waits for, so a passed
            // check ends in showShareDialog.
            VisibilityRequirements.handleCheckAttendeeVisibility(selectedEvent.getOid(), "com.pelnenix.visibilityDetailShare", null);
        }
    }


	/**
	 * Method which starts the social post screen for the given shared item.
	 */

    protected void showShareDialog(SharedItem sharedItem) {

        // Returns silently when the fragment is detached, since the intent needs an activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
        compassUriBuilder._encodedPath("nx://socialpost");
        String sharedFragmentUri = compassUriBuilder.toString();
        Intent intent = new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(getActivity(), sharedFragmentUri)
                .putExtra("entity_table_name", sharedItem.getEntityTableName())
                .putExtra("entity_oid", sharedItem.getEntityOid())
                .putExtra("photo_uri", sharedItem.getImagePath())
                .putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
        startActivity(intent);
    }

    /**
     * Finds the share list dialog by the "alertDialog" tag and gives it a fresh delegate; any
     * other fragment under that tag is left alone.
     */
    private void restoreDialogFragmentListeners() {

        // Get the dialog and set a new listener
        Fragment fragment = getParentFragmentManager().findFragmentByTag("alertDialog");

        if (fragment instanceof ListDialogFragment) {
            ListDialogFragment dialog = (ListDialogFragment) fragment;
            dialog.setDialogOnClickDelegate(getDialogListItemOnClickListenerDelegate());
        }
    }

    private ListDialogFragment.ListDialogOnClickListenerDelegate getDialogListItemOnClickListenerDelegate() {
        return createListener();
    }

    private void sendEmailIntent() {
        String subject;
        String body;
        String detailURL;
        String detailUrl;
        String detailTitle;
        String emailBody;

        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return;
        }
        // One URL is used twice: as the target of an HTML link around the content title inside the
        // body, and again in plain text after two line breaks, giving body + "<br><br>" + url.
        detailURL = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());
        subject = String.format(getString(R.string.social_share_email_subject), selectedEvent.getName());
        detailTitle  = "<a href=\"" + detailURL + "\">" + getDetailContentTitle() + "</a>";

        body = String.format(getString(R.string.social_share_email_body), detailTitle);
        detailUrl = detailURL;
        emailBody = body + "<br><br>" + detailUrl;

        startActivity(new IntentBuilder().getEmailShareIntent(getString(R.string.universal_action_chooser), subject, emailBody));
        // Logging happens once the chooser is launched, so it records the attempt rather than a
        // sent email.
        logShareViaEmail();
    }

    private void logShareViaEmail() {
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        // The network parameter is a one-element list holding the email provider value, which tags
        // the share as an email share.
        trackedParameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        trackedParameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, getTableName());
        trackedParameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, getOid());
        List<String> network = new ArrayList<>(1);
        network.add(TrackedParameterValue.AUTH_PROVIDER_EMAIL.toString());
        trackedParameterMap.put(TrackedParameterType.NETWORK, network);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, trackedParameterMap);

        // Cvent Analytics Engine Integration facts
        CCAnalyticsExtentions.trackFact(() -> new CCUserActionFact("share",
                "email",
                getTableName(),
                "detail",
                getOid(),
                null,
                null));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the sharing flag is saved; buildOtherObjects reads it back on recreation.
        super.onSaveInstanceState(outState);

        // Save for Social share
        outState.putBoolean("social_sharing_state", isSocialSharingEnabledForEvent);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // A fresh start computes the flag from the handler, while recreation restores the saved
        // value, which is false if the key is absent.
        if (savedInstanceState == null) {
            //set isSocialSharingEnabledForEvent based on the current event
            isSocialSharingEnabledForEvent = !SocialSharingHandler.isSharingDisabledOrUserBlocked();
        } else {
            //set isSocialSharingEnabledForEvent from saved instance
            isSocialSharingEnabledForEvent = savedInstanceState.getBoolean("social_sharing_state");
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        if (getActivity() != null) {
            // Without a data model there is nothing to share, so the flag is cleared before the
            // menu is rebuilt.
            if (getDataModel() == null) {
                isSocialSharingEnabledForEvent = false;
            }

            // Invalidating makes onCreateOptionsMenu run again so the share item follows the
            // updated flag.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void onShareWithApps(String title, Map<String, String> logParams) {
        // Fires the social-share player action through a broadcast before the app chooser opens.
        BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.SOCIAL_SHARE);
        openAppChooser(title, logParams);
    }

    private void openAppChooser(String title, Map<String, String> logParams) {
        // The chooser title comes from a string resource; the given title, which is the detail
        // page URL when called from the list, is passed on together with the log parameters.
        startActivity(socialSharingHandler.getAppChooserShareIntent(
                getString(R.string.detail_page_share_social_share),
                title, logParams));
    }

    private ListDialogFragment.ListDialogOnClickListenerDelegate createListener() {
        return new ListDialogFragment.ListDialogOnClickListenerDelegate() {
            @Override
            public void doSingleChoiceClick(ListDialogFragment dialog, int which) {
                // The index is the tapped row: 0 runs the visibility check for the selected
                // event's oid, 1 sends an email, and 2 shares the detail URL through the app
                // chooser with table, oid and detail context for logging; any other index does
                // nothing.
                switch (which) {
                    case 0:
                        VisibilityRequirements.handleCheckAttendeeVisibility(Event.getSelectedEventOid(), "com.pelnenix.visibilityDetailShare", null);
                        break;
                    case 1:
                        sendEmailIntent();
                        break;
                    case 2:
                        String detailUrl = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), getTableName());
                        logParams.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), getOid());
                        logParams.put(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext.ACTION_CONTEXT_DETAIL.toString());
                        onShareWithApps(detailUrl, logParams);
                        break;
                }
            }
        };
    }
}
