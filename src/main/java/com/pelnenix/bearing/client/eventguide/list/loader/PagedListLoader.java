/*
 * Loads a PagedModel in the background and chooses between a full reload and a next-page load. A
 * page request arrives as a local broadcast whose data URI equals the model's detail list URI. The
 * receiver then sets pageRequested and calls onContentChanged, so the next loadInBackground loads
 * getNextPage instead of starting over. A change seen by the content observer leaves the flag
 * clear and reloads a clean duplicate from the first page. Each delivered PagedModel becomes the
 * paging model that later broadcasts and loads refer to, and onReset unregisters both listeners.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;

/**
 * Loads a paged list model page by page. The first load fills the first page; each
 * "com.pelnenix.listPageFired" broadcast for the model's detail list URI loads the next page
 * (see {@link PagedModel#broadcastPageLoad()}), and a change of the list URI reloads from the
 * first page.
 */
public class PagedListLoader extends BaseModelLoader<Object> {

    private static final String TAG = PagedListLoader.class.getSimpleName();
    public static final String ACTION_PAGE_FIRED = "com.pelnenix.listPageFired";

    /**
     * A model that can be loaded one page at a time.
     */
    public interface PagedModel {
        /** Asks the loader working on this model to load the next page. */
        void broadcastPageLoad();

        /** URI identifying this list; page requests and content changes carry it. */
        Uri getDetailListUri();

        /** @return a model for the following page, or null when there is none */
        PagedModel getNextPage();

        /** @return a copy without loaded data, to load again from the first page */
        Object cleanDuplicate() throws CloneNotSupportedException;
    }

    private PagedModel pagingModel;
    /**
     * Set by the page receiver and cleared in loadInBackground; volatile because the two can run
     * on different threads.
     */
    private volatile boolean pageRequested;
    private boolean loadedOnce;
    private BroadcastReceiver pageReceiver;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private boolean observerRegistered;

    public PagedListLoader(@NonNull Context context, @Nullable PagedModel model) {
        super(context);
        this.pagingModel = model;
    }

    @Nullable
    public PagedModel getPagingModel() {
        return pagingModel;
    }

    @Nullable
    @Override
    protected Object getLoaderModel() {
        return pagingModel;
    }

    @Nullable
    @Override
    public Object loadInBackground() {
        PagedModel model = pagingModel;
        if (model == null) {
            return null;
        }
        try {
            // A page request that comes before the first delivery is ignored and falls through to
            // a full load.
            if (pageRequested && loadedOnce) {
                pageRequested = false;
                PagedModel next = model.getNextPage();
                // A next page that is null or not a Model cannot be loaded, so the current model
                // is returned unchanged and nothing new is shown.
                if (next instanceof Model) {
                    ((Model) next).loadWithMore(true);
                    return next;
                }
                return model;
            }
            // Cleared on the full-load path too, so a stale request cannot turn the load after
            // this one into a page load.
            pageRequested = false;
            if (loadedOnce) {
                // If the duplicate cannot be made, the catch below returns the current model
                // without loading it.
                model = (PagedModel) model.cleanDuplicate();
            }
            if (model instanceof Model) {
                ((Model) model).loadWithMore(false);
            }
        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "loadInBackground", "could not duplicate the paged model", e);
        }
        return model;
    }

    @Override
    public void deliverResult(@Nullable Object data) {
        if (isReset()) {
            return;
        }
        // A null or non-paged result is still passed on, but the previous paging model is kept for
        // later page requests.
        if (data instanceof PagedModel) {
            pagingModel = (PagedModel) data;
        }
        loadedOnce = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        registerReceivers();
        // Same rule as a first start: redeliver the cached result unless a change or page request
        // is pending.
        if (loadedOnce && pagingModel != null && !takeContentChanged()) {
            deliverResult(pagingModel);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(@Nullable Object data) {
        super.onCanceled(data);
        // A next page shares its model's merge cursor; only a fresh duplicate is closed.
        if (data instanceof CursorModel && pagingModel instanceof CursorModel && data != pagingModel
                && ((CursorModel<?>) data).getMergeCursor() != ((CursorModel<?>) pagingModel).getMergeCursor()) {
            ((CursorModel<?>) data).closeCursor();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        unregisterReceivers();
        // Only a model that has been delivered is closed; other paged models hold no cursor here.
        if (pagingModel instanceof CursorModel && loadedOnce) {
            ((CursorModel) pagingModel).closeCursor();
        }
    }

    private void registerReceivers() {
        if (pageReceiver == null) {
            pageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PagedModel model = pagingModel;
                    if (model == null || intent == null) {
                        return;
                    }
                    Uri uri = model.getDetailListUri();
                    // All lists share the action, so only a broadcast that carries this list's
                    // detail URI counts. The model is read on each call, so after a page load the
                    // new page's URI is the one compared.
                    if (uri != null && uri.equals(intent.getData())) {
                        pageRequested = true;
                        onContentChanged();
                    }
                }
            };
            // the page requests carry the list's content URI as data: a filter without a data scheme matches none of them
            IntentFilter filter = new IntentFilter(ACTION_PAGE_FIRED);
            filter.addDataScheme("content");
            // Registered with LocalBroadcastManager, so only broadcasts sent in-process through it
            // arrive.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(pageReceiver, filter);
        }
        // Only a CursorModel has a content URI to observe; other paged models still get page
        // requests but no reload on change.
        if (!observerRegistered && pagingModel instanceof CursorModel) {
            Uri uri = ((CursorModel) pagingModel).getContentUri();
            if (uri != null) {
                getContext().getContentResolver().registerContentObserver(uri, true, observer);
                observerRegistered = true;
            }
        }
    }

    private void unregisterReceivers() {
        if (pageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageReceiver);
            // Cleared so that a later start builds and registers a new receiver.
            pageReceiver = null;
        }
        if (observerRegistered) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observerRegistered = false;
        }
    }
}
