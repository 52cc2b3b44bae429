/*
 * Supplies the model, adapter and loader id for a multi-level list screen and can be written to
 * and rebuilt from a Parcel. The constructor copies the caller's bind variables and, given a
 * template, builds a JavaScriptListQueryCursorModel from the String and String[] entries among
 * them. getAdapter wraps a JSONListAdapter in a PagedListAdapter, and onCreateLoader hands the
 * current model to a PagedListLoader. When restoreLoader accepts a PagedListLoader it takes over
 * that loader's paging model, so the handler and loader share one model instance. Only the base
 * state and the bind variables go into a Parcel; the model and adapter do not.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

/**
 * Loader handler for multi-level lists. The loader id is derived from the list level
 * and the selected event, and restoreLoader only reuses a loader that works on this handler's model.
 */
public class MLLLoaderHandler extends BaseLoaderHandler {

    /**
     * Private copy of the caller's bundle, never null after the public constructors; it is the
     * source of both the model's bind map and the list level used in the loader id.
     */
    private Bundle bindVariables;
    /**
     * Shared with the PagedListLoader once one is created or restored; it is not parcelled, so a
     * handler rebuilt from a Parcel has none until one is set again.
     */
    private JavaScriptListQueryCursorModel model;
    /**
     * Cached by getAdapter and reused unless a dual-pane call asks for a rebuild.
     */
    private ListAdapter adapter;

    public MLLLoaderHandler(@NonNull Context context, @NonNull FTSCallback ftsCallback, @Nullable Bundle bindVariables, @Nullable ListTemplate template) {
        this(context, ftsCallback, bindVariables, template, false);
    }

    public MLLLoaderHandler(@NonNull Context context, @NonNull FTSCallback ftsCallback, @Nullable Bundle bindVariables, @Nullable ListTemplate template, boolean dualPane) {
        super(context, ftsCallback);

        // Copying means later changes to the caller's bundle do not reach this handler, and a null
        // argument becomes an empty bundle, so getLoaderID and bundleToMap need no null check.
        this.bindVariables = (bindVariables != null) ? new Bundle(bindVariables) : new Bundle();

        if (template != null) {
            generateModel(template, dualPane);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them: base state first, then the bind
     * variables.
     */
    public MLLLoaderHandler(Parcel in) {
        super(in);
        this.bindVariables = in.readBundle();
    }

    /**
     * Retrieve this handlers table name
     *
     * @return table name
     */
    @Nullable
    public String getTableName() {
        return (getModel() != null) ? getModel().getTableName() : null;
    }

    /**
     * Retrieve this handlers list title
     *
     * @return list title
     */
    @Nullable
    public String getListTitle() {
        return (getModel() != null) ? getModel().getListTitle() : null;
    }

    @Nullable
    public JavaScriptListQueryCursorModel getModel() {
        return model;
    }

    /**
     * Keeps an existing model unless dualPane forces a new one; the bind map is taken from
     * bindVariables at the moment of the call.
     */
    public void generateModel(@NonNull ListTemplate listTemplate, boolean dualPane) {
        if (model == null || dualPane) {
            model = new JavaScriptListQueryCursorModel(listTemplate, bundleToMap());
        }
    }

    /**
     * Get the ListAdapter for this list, building it when needed.
     *
     * @param context  - The current activity, also used as AViewController
     * @param dualPane whether to rebuild the adapter even if one exists
     * @return <code>ListAdapter</code> for the list, or null without a model
     */
    @Nullable
    public ListAdapter getAdapter(@NonNull FragmentActivity context, boolean dualPane) {
        // Builds only on the first call or when dualPane is true; otherwise it returns the cached
        // adapter. With no model nothing is built, so the result is whatever was cached, or null.
        if (adapter == null || dualPane) {
            if (getModel() != null) {
                int defaultIconId = R.drawable.ic_default;
                RemoteImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl");

                JSONListAdapter simpleAdapter = new JSONListAdapter(context,
                        null,
                        R.layout.list_item_guide_left_image,
                        new String[]{"title", "subtitle"},
                        new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                        imageBinder);

                ListBitmapHandler bitmapHandler = new ListBitmapHandler(new ResLoadable(defaultIconId));
                // The activity must implement AViewController, or this cast throws
                // ClassCastException.
                AViewController viewController = (AViewController) context;
                // The LocalLoadableProvider will be return the first for any url over the internet
                // not only drawable, that's the reason why the insertion has to be in order
                bitmapHandler.addProvider(new LocalLoadableProvider(viewController, viewController.getSharedBitmapsCache()));
                bitmapHandler.addProvider(new RemoteLoadableProvider(context));
                simpleAdapter.setBitmapHandler(bitmapHandler);

                if (new OpenedEvent().isMyStuffEnabled()) {
                    // The list param may arrive as Integer 1 or String "1", and both turn on
                    // bookmarks; a Double 1.0 or a missing key leaves them off. My Stuff must also
                    // be enabled.
                    if (getModel().getJavaScriptQueryCursor() != null &&
                            getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null &&
                            ((getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1)) ||
                                    getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1"))) {
                        simpleAdapter.setBookmarkHelper(new BookmarkHelper(context, getModel().getTableName(), R.id.cc_event_guide_list_bookmark));
                    }
                }

                PagedListAdapter pagedListAdapter = new PagedListAdapter(context,
                        simpleAdapter,
                        null,
                        R.layout.list_event_guide_header,
                        R.id.list_header_title);

                // Set before the adapter is cached so that every later caller gets an adapter with
                // change notification already turned on.
                pagedListAdapter.setNotifyDataSetChanged(true);
                adapter = pagedListAdapter;
            }
        }
        return adapter;
    }

    @Override
    public boolean restoreLoader(@Nullable BaseModelLoader loader) {
        // A loader is reused only when it works on this handler's exact model.
        if (loader == null) {
            return false;
        } else if (loader.isUsingModel(model)) {
            // Adopting the loader's paging model keeps this handler pointing at the instance the
            // loader already holds. The cast assumes that model is a
            // JavaScriptListQueryCursorModel.
            if (loader instanceof PagedListLoader) {
                model = (JavaScriptListQueryCursorModel) ((PagedListLoader) loader).getPagingModel();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getLoaderID() {
        int listLevel = 0;
        // listLevel may be stored as an Integer or as a String. Any other type, or no value at
        // all, counts as 0, and a non-numeric String makes Integer.valueOf throw
        // NumberFormatException.
        if (bindVariables.get("listLevel") instanceof Integer) {
            listLevel = (int) bindVariables.get("listLevel");
        } else if (bindVariables.get("listLevel") instanceof String) {
            listLevel = Integer.valueOf((String) bindVariables.get("listLevel"));
        }
        SyncObject selectedEvent = Event.getSelectedEvent();
        int eventID = 0;
        if (selectedEvent != null) {
            // Example: list level "2" with a selected event whose id is 5 gives
            // cc_local_data_loader + 2 + 50. Without a selected event the offset is the list level
            // alone.
            eventID = (int) selectedEvent.getId() * 10;
        }
        return R.id.cc_local_data_loader + listLevel + eventID;
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // Ignores both arguments and uses whatever model is current, so generateModel should have
        // run first.
        return new PagedListLoader(getContext(), this.model);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The base class's part first, then the bind variables, in the Parcel constructor's order.
        super.writeToParcel(parcel, flags);
        parcel.writeBundle(this.bindVariables);
    }

    /**
     * Bundle.getString returns null both for missing keys and for non-String values, so those keys
     * fall back to getStringArray. Values of other types are dropped: {"q": "x", "listLevel": 2}
     * yields only {"q": "x"}.
     */
    protected HashMap<String, Object> bundleToMap() {
        HashMap<String, Object> ret = new HashMap<>();
        for (String key : this.bindVariables.keySet()) {
            if (bindVariables.getString(key) == null) {
                String[] arr = bindVariables.getStringArray(key);
                if (arr != null) {
                    ret.put(key, arr);
                }
            } else {
                ret.put(key, bindVariables.getString(key));
            }
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; it rebuilds the handler through the Parcel constructor.
     */
    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR = new Parcelable.Creator<MLLLoaderHandler>() {
        public MLLLoaderHandler createFromParcel(Parcel source) {
            return new MLLLoaderHandler(source);
        }

        public MLLLoaderHandler[] newArray(int size) {
            return new MLLLoaderHandler[size];
        }
    };

}
