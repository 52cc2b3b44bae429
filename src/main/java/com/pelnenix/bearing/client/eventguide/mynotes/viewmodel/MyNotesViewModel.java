/*
 * Backs the My Notes screen by wrapping the recycler adapter that holds the notes list. It fills
 * an empty-list view whose content depends on whether the user is signed in. It builds an email
 * share intent from the adapter's current data for the active event, and it reports page views and
 * export counts to analytics. The adapter and the login action listener come in through the
 * constructor. The empty view is attached later with setEmptyListViewHolder, and it must be
 * attached before updateEmptyView runs, since that method dereferences the holder without a check.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class MyNotesViewModel {

    private MyNotesRecyclerAdapter adapter;
    private IMyNotesAction myNotesActionListener;
    /**
     * Null until setEmptyListViewHolder runs; updateEmptyView and both setup methods use it
     * directly.
     */
    private EmptyListViewHolder emptyListViewHolder;

    public MyNotesViewModel(MyNotesRecyclerAdapter adapter,
                            IMyNotesAction myNotesActionListener) {
        this.adapter = adapter;
        this.myNotesActionListener = myNotesActionListener;
    }

    public void swapData(List<MyNote> myNotesList) {
        this.adapter.swapData(myNotesList);
    }

    public MyNotesRecyclerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Each call wraps the given view in a new holder, replacing any earlier one.
     */
    public void setEmptyListViewHolder(View emptyView) {
        this.emptyListViewHolder = new EmptyListViewHolder(emptyView);
    }

    /**
     * The icon is set in both cases; the authentication check then picks between a titled message
     * with no button and a login prompt with a visible button.
     */
    public void updateEmptyView() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        emptyListViewHolder.setTitleText(context.getResources().getString(R.string.my_notes_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_empty_set_body));
        // Hidden explicitly because an earlier call made while signed out may have left the same
        // button visible with its login listener.
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    private void setupNotAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        // The title is hidden rather than cleared, so text set by an earlier signed-in call stays
        // in the view but is not shown.
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(R.string.my_notes_log_in_prompt));
        emptyListViewHolder.setActionButtonText(context.getResources().getString(R.string.my_notes_log_in_button));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener() {
        // The listener field is read only when the button is clicked, not when the listener is
        // created.
        return view -> myNotesActionListener.login();
    }

    public void shareNotesByEmail(MyNotesActivity activity) {
        Event activeEvent = ActiveEventHelper.getActiveEvent(activity);
        NotesSharingHelper notesSharingHelper = new NotesSharingHelper();
        // Uses the adapter's current data, so the email contains the notes last passed to
        // swapData.
        Intent sharingIntent = notesSharingHelper.getSharingIntent(activeEvent, adapter.getData());
        activity.startActivity(sharingIntent);
    }

    public void logNotesExportMetrics() {
        // The exported count comes from the adapter's getItemCount, not from a separate notes
        // list.
        AnalyticsEngine.logNoteExport(adapter.getItemCount());
    }

    public void logMyNotesMetrics(String title, Bundle customMetricsUserInfo) {
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, title);

        // Only the view title goes into the parameter map; the caller's bundle is passed along as
        // given.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, customMetricsUserInfo, trackedParameterMap);
    }
}
