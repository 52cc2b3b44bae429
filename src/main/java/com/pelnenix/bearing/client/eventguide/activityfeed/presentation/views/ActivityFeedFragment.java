/*
 * Shows the event's activity feed and keeps it current. Every load runs on one shared background
 * thread. It calls ActivityFeedModel for a server refresh, the next page or the stored rows only.
 * It then posts show back to the main thread, which gives the model's copy of the posts to
 * ActivityFeedAdapter. While started, the fragment listens for local broadcasts: a new share
 * triggers a server refresh, while a flag or delete only rereads the store. It also implements the
 * post button and opens a post's comments.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.FlagResultBroadcasts;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModel;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModelFactory;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event's activity feed (first page of the activity feed tabs): posts newest first, pull to
 * refresh, more at the end of the list; a tap opens a post's comments, the post button opens the
 * post screen.
 */
public class ActivityFeedFragment extends Fragment implements ActivityFeedPostHandler, ActivityFeedAdapter.OnPostClickListener {

    /**
     * The executor is static and single-threaded, so loads from every instance run one after
     * another. A refresh and a next-page load therefore never reach the model at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActivityFeedModel model;
    private ActivityFeedAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new share needs the server. A flag or delete broadcast only rereads the stored
            // posts.
            if (SocialPostCallback.ACTION_FEED_REFRESH.equals(intent.getAction())) {
                load(true);
            } else {
                load(false);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model comes from a ViewModel scoped to this fragment, which survives configuration
        // changes.
        model = new ViewModelProvider(this, new ActivityFeedViewModelFactory()).get(ActivityFeedViewModel.class).getModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_feed_fragment, container, false);
        emptyView = view.findViewById(R.id.activity_feed_empty);
        refreshLayout = view.findViewById(R.id.activity_feed_refresh);
        RecyclerView list = view.findViewById(R.id.activity_feed_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new ActivityFeedAdapter(this);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. The next page is requested once the last visible
                // row is within two of the end, and only if no fetch is running and a next URL is
                // stored. Example: with 20 rows, this happens at position 18 or later.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2
                        && !model.isLoading() && model.hasMore()) {
                    loadMore();
                }
            }
        });
        // A pull always goes to the server, and show turns the spinner off.
        refreshLayout.setOnRefreshListener(() -> load(true));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(SocialPostCallback.ACTION_FEED_REFRESH);
        filter.addAction(FlagResultBroadcasts.ACTION_FEED_ITEM_FLAGGED);
        filter.addAction(FlagResultBroadcasts.ACTION_FEED_ITEM_REMOVED);
        // The receiver is registered in onStart and removed in onStop, so broadcasts arrive only
        // while the fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
        // from the server each time the feed shows: a post shared meanwhile is then in it
        load(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    private void load(final boolean fromServer) {
        if (refreshLayout != null && fromServer) {
            // The spinner shows only for server loads.
            refreshLayout.setRefreshing(true);
        }
        executor.execute(() -> {
            if (fromServer) {
                model.refresh();
            } else {
                model.loadLocal();
            }
            // Views may be touched only on the main thread, which is why the result is posted.
            mainHandler.post(this::show);
        });
    }

    private void loadMore() {
        executor.execute(() -> {
            model.loadMore();
            mainHandler.post(this::show);
        });
    }

    private void show() {
        // The result may arrive after the fragment left its activity or before its views exist,
        // and then nothing is drawn.
        if (!isAdded() || adapter == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        adapter.setItems(model.getItems());
        // The empty text shows only when no posts remain after removed ones are filtered out.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void post() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SocialPostActivity.class);
        // Tags the post screen with the place it was opened from.
        intent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), "activity_feed");
        startActivity(intent);
    }

    @Override
    public void onPostClicked(FeedItem item) {
        // Posts that can't be commented on open nothing, and neither does a detached fragment.
        if (item == null || !item.isCommentable() || getContext() == null) {
            return;
        }
        startActivity(CommentListActivity.buildIntent(getContext(), item));
    }
}
