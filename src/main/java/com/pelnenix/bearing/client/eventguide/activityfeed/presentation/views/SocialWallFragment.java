/*
 * Lists the selected event's social wall posts from the local database in a pull-to-refresh list.
 * onStart registers a local broadcast receiver and a content observer on the event's
 * socialwall_items URI, shows the stored rows, then asks the fetch service for fresh posts; onStop
 * unregisters both. Every reload reads the whole table on a shared single-thread executor and
 * posts the rows back to the main thread, where the adapter swaps its list and the empty view is
 * toggled. Scrolling near the end asks the service for the next page while a next-page URL is
 * stored, and loadingMore keeps that to one request at a time.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event's social wall (second page of the activity feed tabs): the posts collected from the
 * social networks (socialwall_items, newest first). FetchSocialWallDataIntentService refreshes
 * them on start and on pull; the end of the list asks for the next page.
 */
public class SocialWallFragment extends Fragment {

    /**
     * Static, so every instance queues its loads on the same worker thread: queries run one at a
     * time in call order, and their results reach the main thread in that same order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Query results are posted here because the views may only be touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WallAdapter adapter = new WallAdapter();
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    /**
     * Set when a next-page request is sent and cleared only by the content observer, so while it
     * is true, further scrolling sends no request.
     */
    private boolean loadingMore;

    /**
     * Reloads from the database when the fetch service broadcasts that the wall was refreshed; it
     * is registered only between onStart and onStop.
     */
    private final BroadcastReceiver refreshed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    /**
     * Runs on the main looper; a change to the socialwall_items URI (registered without
     * descendants in onStart) ends the pending page load and reloads the list.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadingMore = false;
            load();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_feed_fragment, container, false);
        emptyView = view.findViewById(R.id.activity_feed_empty);
        refreshLayout = view.findViewById(R.id.activity_feed_refresh);
        RecyclerView list = view.findViewById(R.id.activity_feed_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires only while scrolling down, once the last visible row is one of the final
                // two (e.g. with 20 rows, at position 18 or 19), and only when a next-page URL is
                // stored.
                if (dy > 0 && !loadingMore && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2
                        && !TextUtils.isEmpty(EventSetting.settingValueForName("socialWallItemsNextPageUrl"))) {
                    loadingMore = true;
                    FetchSocialWallDataIntentService.loadMoreSocialWall(requireContext());
                }
            }
        });
        // A pull shows the spinner and starts a service refresh; the next load hides the spinner
        // again.
        refreshLayout.setOnRefreshListener(this::refresh);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshed,
                new IntentFilter("com.pelnenix.socialwall.refreshed"));
        // Without a selected event there is no URI and no observer, but the list is still loaded
        // (empty) and a refresh is still requested.
        Uri uri = getUri();
        if (uri != null) {
            requireContext().getContentResolver().registerContentObserver(uri, false, observer);
        }
        // Stored rows are shown first; the fresh posts arrive later through the broadcast or the
        // observer, each of which loads again.
        load();
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshed);
        requireContext().getContentResolver().unregisterContentObserver(observer);
    }

    @Nullable
    private static Uri getUri() {
        String oid = Event.getSelectedEventOid();
        return oid == null ? null : EventContentProvider.buildEntityUri(oid, "socialwall_items").build();
    }

    private void refresh() {
        // refreshLayout is null until onCreateView has run.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        FetchSocialWallDataIntentService.refreshSocialWall(requireContext());
    }

    /**
     * Reads every socialwall_items row, newest first by published, and copies each into
     * ContentValues so the cursor can be closed on the worker thread. It then hands the list to
     * the adapter. A query failure leaves the list empty, which shows the empty view.
     */
    private void load() {
        executor.execute(() -> {
            List<ContentValues> rows = new ArrayList<>();
            if (!Event.isSelectedEventEmpty()) {
                Cursor cursor = null;
                try {
                    cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT, false,
                            "socialwall_items", null, null, null, null, null, "published DESC", null);
                    while (cursor != null && cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                        rows.add(values);
                    }
                } catch (RuntimeException ignored) {
                    // no social wall table yet: nothing to show
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            mainHandler.post(() -> {
                // The fragment may have been removed while the query ran; in that case the result
                // is dropped.
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                adapter.setRows(rows);
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Returns the value of the first key whose value is non-empty, or null when none is; e.g.
     * author_name "" and user_name "x" give "x". This lets a row use any of several column names.
     */
    private static String first(ContentValues values, String... keys) {
        for (String key : keys) {
            String value = values.getAsString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Rows of the wall (list_item_activity_feed): author, time, text and picture.
     */
    static class WallAdapter extends RecyclerView.Adapter<WallAdapter.Holder> {
        private final List<ContentValues> rows = new ArrayList<>();

        /**
         * Copies the rows, so later changes to the caller's list do not reach the adapter;
         * notifyDataSetChanged then rebinds every visible row.
         */
        void setRows(List<ContentValues> newRows) {
            rows.clear();
            rows.addAll(newRows);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_feed, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ContentValues row = rows.get(position);
            holder.name.setText(first(row, "author_name", "user_name", "author"));
            holder.caption.setText(first(row, "text", "message", "body"));
            String published = row.getAsString("published");
            // A row without published clears the time, so a recycled holder does not keep the
            // previous row's time.
            holder.time.setText(published == null ? null : DateUtility.getElapsedTimeInSmartFormat(DateUtility.stringToDate(published)));
            // Reset first because holders are recycled: a row without an avatar URL must not keep
            // the previous row's picture.
            holder.avatar.setImageResource(R.drawable.default_avatar_round);
            String avatar = first(row, "author_image", "avatar", "profile_image_url");
            if (avatar != null) {
                ImageLoader.loadImage(holder.avatar, avatar);
            }
            String image = first(row, "image", "image_url", "media_url");
            // Visibility is set in both branches for the same recycling reason.
            if (image != null) {
                holder.image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(holder.image, image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView avatar;
            final TextView name;
            final TextView time;
            final TextView caption;
            final ImageView image;

            Holder(View view) {
                super(view);
                avatar = view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
                name = view.findViewById(R.id.cc_social_feed_attendee_name);
                time = view.findViewById(R.id.cc_social_feed_time_elapsed);
                caption = view.findViewById(R.id.cc_social_feed_caption);
                image = view.findViewById(R.id.cc_social_feed_image);
                // The shared row layout also has a post menu, comments and likes; these are hidden
                // for wall posts.
                view.findViewById(R.id.cc_social_feed_post_options_menu).setVisibility(View.GONE);
                view.findViewById(R.id.cc_social_feed_comments).setVisibility(View.GONE);
                view.findViewById(R.id.cc_social_feed_likes).setVisibility(View.GONE);
            }
        }
    }
}
