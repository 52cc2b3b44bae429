/*
 * Base class for one drawer section: subclasses fill a Builder with JSON items, and the model
 * publishes them to its observers. populateItems runs populateItemsBuilder on a single background
 * thread shared by every model, then posts the result to the main thread, where
 * finishPopulatingItems swaps the item list and notifies. onStop cancels the model's job, which
 * blocks a pending publish and cancels coroutines started in this scope, and removes all
 * observers. Header binding, section title and the expand callbacks are hooks a subclass may
 * override.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.coroutines.Dispatchers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * A section of the navigation drawer (e.g. event guide items, my items, home). Items are JSON
 * objects ("title", "nxurl", "image_res" or launch item keys); they are built off the main thread
 * by {@link #populateItemsBuilder()} and published through {@link #finishPopulatingItems}, which
 * notifies the observers (the drawer). A section with a title has an expandable header.
 */
public abstract class NavigationItemsModel extends Observable implements CoroutineScope {

    private static final String TAG = NavigationItemsModel.class.getSimpleName();

    protected final Resources resources;
    /**
     * setEvent only replaces this field; populateItems must be called again for the items to
     * reflect the new event.
     */
    protected Event event;

    /**
     * Static and single-threaded, so builds from all sections run one after another in submission
     * order.
     */
    private static final ExecutorService BUILDER_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A job with no parent, so cancelling it in onStop affects only this model.
     */
    private final CompletableJob job = JobKt.Job((Job) null);
    /**
     * Starts empty, so the drawer shows no children until the first build is published; the list
     * is replaced, never changed in place.
     */
    private List<JSONObject> items = Collections.emptyList();

    public NavigationItemsModel(@NonNull Resources resources, @NonNull Event event) {
        this.resources = resources;
        this.event = event;
    }

    @NonNull
    @Override
    public CoroutineContext getCoroutineContext() {
        // Coroutines launched in this scope run on the main dispatcher and are cancelled with the
        // job.
        return Dispatchers.Main.plus(job);
    }

    public void setEvent(@NonNull Event event) {
        this.event = event;
    }

    /**
     * Rebuilds the items in the background and publishes them on the main thread.
     */
    public void populateItems() {
        BUILDER_EXECUTOR.execute(() -> {
            final Builder builder;
            try {
                // Only RuntimeException is caught; on failure the previous items stay and
                // observers are not notified.
                builder = populateItemsBuilder();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "populateItems", "cannot build items", e);
                return;
            }
            mainHandler.post(() -> {
                // Skips publishing when onStop ran while the build was still running.
                if (!job.isCancelled()) {
                    finishPopulatingItems(builder);
                }
            });
        });
    }

    /**
     * Takes the built items over and tells the observers.
     */
    public void finishPopulatingItems(@NonNull Builder builder) {
        // Copies the builder's list so later additions to the builder do not change what is shown.
        items = new ArrayList<>(builder.getItems());
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The item at the position (its "nxurl" is the link it opens), or null past the end.
     */
    @Nullable
    public JSONObject getItem(int position) {
        // Negative positions also return null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @LayoutRes
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_header;
    }

    /**
     * The section header row (title and expand indicator).
     */
    @NonNull
    public View bindHeaderView(@NonNull LayoutInflater inflater, @Nullable View view, @NonNull ViewGroup parent,
                               @NonNull ColorSetter colorSetter, boolean isExpanded) {
        // A recycled view is assumed to come from the same header layout.
        View itemView = view != null ? view : inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        TextView title = itemView.findViewById(R.id.list_header_title);
        // A subclass layout without list_header_title still binds, only without a title.
        if (title != null) {
            title.setText(getSectionTitle());
        }
        return itemView;
    }

    /**
     * The section's title; a section without one shows no header.
     */
    @Nullable
    public String getSectionTitle() {
        return null;
    }

    public abstract boolean getExpandedState();

    public void onCollapsed() {
    }

    public void onExpanded() {
    }

    /**
     * Sets what accessibility services announce for the section header.
     */
    public void setAccessibilityInfo(boolean expanded, @NonNull View convertView) {
        // expanded is not used here; an override can use it to announce the state.
        convertView.setContentDescription(getSectionTitle());
    }

    /**
     * Builds the section's items; runs on a background thread.
     */
    @NonNull
    public abstract Builder populateItemsBuilder();

    /**
     * Stops pending work; the model is not used afterwards.
     */
    public void onStop() {
        // A build still queued on the executor runs afterwards, but the check in populateItems
        // drops its result.
        job.cancel(null);
        deleteObservers();
    }

    /**
     * Collects the items of a section.
     */
    public static class Builder {
        private final List<JSONObject> items = new ArrayList<>();

        @NonNull
        public List<JSONObject> getItems() {
            return items;
        }

        /**
         * Adds an item with a bundled icon.
         */
        public void buildListItem(String title, @DrawableRes int iconRes, String url) {
            // The item is already in the list when the icon is added, so a failed put leaves it in
            // place without an icon.
            JSONObject item = createListItem(title, url, false);
            try {
                item.put("image_res", iconRes);
            } catch (JSONException e) {
                CCLogger.error(TAG, "buildListItem", "cannot add icon", e);
            }
        }

        /**
         * Creates an item and adds it to the section.
         *
         * @param themedImage whether the icon comes from the event theme (launch items)
         */
        @NonNull
        public JSONObject createListItem(String title, String url, boolean themedImage) {
            JSONObject item = new JSONObject();
            try {
                item.put("title", title);
                item.put("nxurl", url);
                // Items made through buildListItem always have false here.
                item.put("themed_image", themedImage);
            } catch (JSONException e) {
                CCLogger.error(TAG, "createListItem", "cannot build item", e);
            }
            // The item is added even when a put failed, so it may lack some keys.
            items.add(item);
            return item;
        }
    }
}
