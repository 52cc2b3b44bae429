/*
 * Lists the selected event's notifications, newest first, through a CursorLoader on a content URI
 * built from the event oid and "notifications". Each finished load records the newest published_at
 * and hands the cursor to the adapter. When the user leaves the screen, meaning a pause that is
 * not a configuration change while the fragment is visible, a background task marks every
 * notification up to that timestamp as read. onStart logs a page view.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    NotificationsAdapter adapter;
    /**
     * Stays empty until a load returns at least one row, and markAsRead does nothing while it is
     * empty.
     */
    String lastPublishedAt = "";

    /**
     * The same URI serves the loader and the mark-as-read update, so both act on the selected
     * event's notifications.
     */
    protected Uri getListUri() {
        String eventOID = Event.getSelectedEventOid();
        final String[] SCHEMES = new String[]{eventOID, "notifications"};

        return EventContentProvider.buildEntityUri(SCHEMES).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter starts with no cursor and shows zero rows until onLoadFinished supplies one.
        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyViewHolder = new EmptyListViewHolder(view);
        emptyViewHolder.setIconDrawableRes(R.drawable.icon_notifications);
        emptyViewHolder.setTitleText(getResources().getString(R.string.activity_feed_notifications_empty_set_title));
        emptyViewHolder.setDescriptionText(getResources().getString(R.string.activity_feed_notifications_empty_set_body));
        emptyViewHolder.actionButton.setVisibility(View.GONE);
        // initLoader reuses an existing loader with this id when the view is recreated and
        // delivers its last result again instead of querying anew.
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, this);
    }

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }

    /**
     * Bulk update cursor items to mark as "viewed".
     */
    public void markAsRead() {
        // Both values are read on the calling thread and passed as strings; the URI is parsed back
        // inside the background task.
        if (!TextUtils.isEmpty(lastPublishedAt)) {
            new AsyncTask<String, Integer, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    final String lastPublishedAt = params[0];
                    final Uri listUri = Uri.parse(params[1]);

                    if (lastPublishedAt != null && listUri != null) {
                        Notification.markAllAsRead(lastPublishedAt, listUri);
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublishedAt, getListUri().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.VIEW_TITLE, getString(R.string.activity_feed_notifications_title));

        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), params);
    }

    @Override
    public void onPause() {
        Activity activity = getActivity();

        // Skipping rotations and hidden states keeps notifications unread unless the user actually
        // left the visible list.
        if (!activity.isChangingConfigurations() && isVisible()) {
            markAsRead();
        }

        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri listUri = getListUri();
        // Newest first, so the first row after moveToFirst holds the newest published_at.
        String sortOrder = String.format("%s DESC", "published_at");
        String selection = null;
        String[] selectionArgs = null;

        return new CursorLoader(getContext(), listUri, null, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // This newest timestamp is the cutoff markAsRead sends to Notification.markAllAsRead.
            lastPublishedAt = cursor.getString(cursor.getColumnIndex("published_at"));
        }

        // The adapter is created in onCreateView, so this guards a load that finishes before the
        // view exists.
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
