/*
 * Shows one feed post's comments, lets the user add one and keeps the list in step with flag and
 * delete results. Page loads and sends run on one shared background thread. They post their
 * results back to the main thread, which alone touches comments, loading and the adapter. The
 * first page replaces the list, and scrolling to the end appends the page that listModel names
 * next. A successful send reloads from the first page. A local-broadcast receiver swaps in a
 * reflagged comment or drops a deleted one. updateCommentCount writes the new total into
 * feed_items.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.FlagResultBroadcasts;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The comments of a feed post (extras of {@link #buildIntent}): the comments page by page from the
 * post's comment link, each with its author and options (flag, or delete the user's own); a box at the bottom posts a new
 * comment ({@code {"comment":{"body":…}}} to the comment link).
 */
public class CommentListActivity extends AppCompatActivity {

    private static final String TAG = CommentListActivity.class.getSimpleName();
    /**
     * Shared by all instances. Its one thread runs loads, sends and count updates in the order
     * they were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CommentListModel listModel = new CommentListModel();
    /**
     * The rows shown, changed only on the main thread.
     */
    private final List<ShareComment> comments = new ArrayList<>();
    private CommentValuesModel valuesModel;
    private CommentsAdapter adapter;
    /**
     * Set when a page load starts and cleared in the posted result, both on the main thread, so
     * only one page load runs at a time.
     */
    private boolean loading;

    /**
     * Listens for flag and delete results on comments. The changed comment arrives in
     * EXTRA_SHARE_COMMENT and is matched to rows by oid.
     */
    private final BroadcastReceiver flagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShareComment changed = intent.getParcelableExtra(FlagResultBroadcasts.EXTRA_SHARE_COMMENT);
            if (changed == null) {
                return;
            }
            boolean removed = FlagResultBroadcasts.ACTION_SHARE_COMMENT_REMOVED.equals(intent.getAction());
            // The loop walks backwards so that removing an entry doesn't skip the next one. Every
            // entry with the same oid is replaced or removed.
            for (int i = comments.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(comments.get(i).getOid(), changed.getOid())) {
                    if (removed) {
                        comments.remove(i);
                    } else {
                        comments.set(i, changed);
                    }
                }
            }
            if (removed) {
                // Only deletes change the stored count; a flag leaves it as it is.
                updateCommentCount(-1);
            }
            adapter.notifyDataSetChanged();
        }
    };

    public static Intent buildIntent(@NonNull Context context, @NonNull FeedItem item) {
        Intent intent = new Intent(context, CommentListActivity.class);
        // The extras are read back through CommentValuesModel in onCreate. feed_item_oid and
        // comment_create_url are added only when the post has an object.
        intent.putExtra("feed_item", item);
        intent.putExtra("table_name", "feed_items");
        if (item.getObject() != null) {
            intent.putExtra("feed_item_oid", item.getObject().getOid());
            intent.putExtra("comment_create_url", item.getObject().getCommentUrl());
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_list_activity);
        setTitle(R.string.activity_feed_comments_title);
        valuesModel = new CommentValuesModel(getIntent());

        ListView list = findViewById(R.id.comment_list);
        adapter = new CommentsAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires on every scroll event while the end is shown, and the loading guard
                // in load stops repeated calls. Example: with 12 rows, first visible 4 and 8
                // visible, 4+8 >= 12, so the next page is requested.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && listModel.getNext() != null) {
                    load(listModel.getNext(), false);
                }
            }
        });

        EditText text = findViewById(R.id.comment_text);
        // Blank or whitespace-only text is not sent. The box is cleared at once, before the send
        // finishes.
        findViewById(R.id.comment_send).setOnClickListener(v -> {
            String body = text.getText().toString().trim();
            if (!body.isEmpty()) {
                send(body);
                text.setText(null);
            }
        });

        // The first load replaces the list.
        load(getCommentsUrl(), true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(FlagResultBroadcasts.ACTION_SHARE_COMMENT_FLAGGED);
        filter.addAction(FlagResultBroadcasts.ACTION_SHARE_COMMENT_REMOVED);
        LocalBroadcastManager.getInstance(this).registerReceiver(flagReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(flagReceiver);
    }

    @Nullable
    private String getCommentsUrl() {
        // The post's own comment link wins, and the create URL from the intent is the fallback.
        FeedItem item = valuesModel.getFeedItem();
        if (item != null && item.getObject() != null && !TextUtils.isEmpty(item.getObject().getCommentUrl())) {
            return item.getObject().getCommentUrl();
        }
        return valuesModel.getCommentCreateUrl();
    }

    private void load(@Nullable final String url, final boolean replace) {
        if (loading || TextUtils.isEmpty(url)) {
            return;
        }
        loading = true;
        executor.execute(() -> {
            List<ShareComment> page = null;
            try {
                page = listModel.fetchComments(url, valuesModel);
            } catch (Exception e) {
                // Any failure leaves page null. The main thread turns that into a toast and leaves
                // the list unchanged.
                CCLogger.warn(TAG, "load", "Unable to read comments: " + e.getMessage());
            }
            final List<ShareComment> result = page;
            mainHandler.post(() -> {
                loading = false;
                if (result == null) {
                    Toast.makeText(this, R.string.activity_feed_comments_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // replace is true for the first page and after a send. Next pages are appended.
                if (replace) {
                    comments.clear();
                }
                comments.addAll(result);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void send(final String body) {
        if (!AuthenticationHelper.isAuthenticated()) {
            Toast.makeText(this, R.string.activity_feed_login_to_comment, Toast.LENGTH_SHORT).show();
            return;
        }
        // Posting prefers the create URL and falls back to the list URL. With neither, nothing is
        // sent and no message shows.
        final String url = valuesModel.getCommentCreateUrl() != null ? valuesModel.getCommentCreateUrl() : getCommentsUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        executor.execute(() -> {
            boolean ok = false;
            try {
                JSONObject comment = new JSONObject().put("comment", new JSONObject().put("body", body));
                HttpResult result = CompassHttpClient.getInstance().post(url, comment, (JSONObject) null).waitForResponse();
                // Any JSON answer counts as success, and any other result as failure.
                ok = result instanceof JsonHttpResult;
            } catch (JSONException e) {
                CCLogger.error(TAG, "send", "Unable to build comment", e);
            }
            final boolean sent = ok;
            mainHandler.post(() -> {
                if (sent) {
                    // The count is raised before reloading, and the reload replaces the list
                    // starting from the first page.
                    updateCommentCount(1);
                    load(getCommentsUrl(), true);
                } else {
                    Toast.makeText(this, R.string.messaging_errors_send_failed, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Keeps the post's comment count in feed_items in step with a comment added or deleted here, so
     * the feed shows it when the user goes back.
     */
    private void updateCommentCount(final int change) {
        final FeedItem shown = valuesModel.getFeedItem();
        // Without a post or its oid there is no stored row to update.
        if (shown == null || shown.getOid() == null) {
            return;
        }
        executor.execute(() -> {
            FeedItem stored = FeedItem.findFirstByOid(shown.getOid());
            if (stored != null && stored.getObject() != null) {
                // The count is clamped at zero: a stored count of 0 with change -1 stays 0.
                stored.setCommentsCount(Math.max(0, stored.getObject().getCommentsTotalCount() + change));
                stored.save();
            }
        });
    }

    private class CommentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids don't stay stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_feed, parent, false);
            // Rows reuse the feed post layout, so the parts a comment lacks (picture and counts)
            // are hidden on every bind, recycled views included.
            view.findViewById(R.id.cc_social_feed_image).setVisibility(View.GONE);
            view.findViewById(R.id.cc_social_feed_comments).setVisibility(View.GONE);
            view.findViewById(R.id.cc_social_feed_likes).setVisibility(View.GONE);
            new ShareCommentViewHolder(CommentListActivity.this, view, comments.get(position)).bindWidgets();
            return view;
        }
    }
}
