/*
 * Loads the shown object by the "tableName" and "oid" arguments. Each load runs buildDataModel on
 * one shared background thread, then posts back to the main thread to store the model, call
 * buildOtherObjects, set the title and call onFinishFetchingAllRelatedObjects, in that order. A
 * generation counter discards the results of loads that were overtaken, and a content observer
 * reloads on data changes until onDestroy. Actions that need a user go through actionRedirected,
 * which may show a required or an optional login dialog first.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the detail screens (nx://detail?tableName=..&oid=..). The data model is looked up off
 * the main thread ({@link #buildDataModel()}, then {@link #buildOtherObjects(Bundle)} for the
 * sections), after which {@link #onFinishFetchingAllRelatedObjects()} runs on the main thread to
 * show them. A change of a watched content URI reloads everything.
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {

    /**
     * One thread shared by every detail fragment, so loads run one after another in the order they
     * were started.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final String LOGIN_DIALOG_TAG = "detailLoginDialog";

    /**
     * Main-thread handler used both to deliver load results and as the content observer's callback
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Uri> observedUris = new ArrayList<>();
    /**
     * Volatile so the write on the main thread is visible to any other thread that reads it.
     */
    private volatile T dataModel;
    private ContentObserver contentObserver;
    /**
     * Saved in the instance state so that recreating the fragment does not log the page view
     * again.
     */
    private boolean pageViewLogged;
    /**
     * Counts the loads started; only the result of the latest one is applied.
     */
    private int loadGeneration;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            pageViewLogged = savedInstanceState.getBoolean("page_view_logged");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("page_view_logged", pageViewLogged);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterContentObserver();
    }

    /**
     * Looks the data model and its sections up again and shows them.
     */
    void loadData(@Nullable final Bundle savedInstanceState) {
        // Taking the generation before queuing lets the result check whether a newer load started
        // meanwhile: if loads 3 and 4 were both queued, load 3 finds loadGeneration at 4 and drops
        // its result.
        final int generation = ++loadGeneration;
        // Runs before the load with whatever model is already held, so a reload keeps the current
        // title; on the first load nothing is set yet.
        setupTitleBarText();
        LOADER.execute(() -> {
            T model = null;
            try {
                model = buildDataModel();
            } catch (RuntimeException e) {
                model = null;
            }
            final T loaded = model;
            mainHandler.post(() -> {
                // A fragment detached while loading must not touch its views or activity, so its
                // result is dropped.
                if (generation != loadGeneration || !isAdded()) {
                    return;
                }
                dataModel = loaded;
                // The saved state given to the first load reaches buildOtherObjects; reloads from
                // the content observer pass null.
                buildOtherObjects(savedInstanceState);
                setupTitleBarText();
                onFinishFetchingAllRelatedObjects();
                // The flag is set before logging, so a failing analytics call is not retried on
                // later loads.
                if (!pageViewLogged) {
                    pageViewLogged = true;
                    try {
                        logPageViewedMetric();
                    } catch (RuntimeException e) {
                        // analytics never break the screen
                    }
                }
            });
        });
    }

    @Nullable
    public T getDataModel() {
        return dataModel;
    }

    /**
     * The object shown, by default the row of {@link #getDataModelClass()} with {@link #getOid()}.
     */
    @Nullable
    protected T buildDataModel() {
        String oid = getOid();
        // An empty or missing oid skips the lookup and yields null.
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        return SyncObject.findFirstByOid(getDataModelClass(), oid);
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract Class<? extends T> getDataModelClass();

    protected String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    @Nullable
    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * Notes are attached to this oid and table by default; subclasses can attach them to another
     * object.
     */
    protected String getNoteEntityOid() {
        return getOid();
    }

    protected String getNoteTableName() {
        return getTableName();
    }

    /**
     * Builds whatever the screen shows besides the data model; runs on the main thread right
     * after the model was loaded.
     */
    protected void buildOtherObjects(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Called once the data model and the other objects are ready.
     */
    protected void onFinishFetchingAllRelatedObjects() {
    }

    /**
     * Sets the activity title from {@link #getDetailContentTitle()} and returns it.
     */
    @Nullable
    protected String setupTitleBarText() {
        Activity activity = getActivity();
        // Without a model no title is computed and the activity title is left unchanged.
        String title = getDataModel() != null ? getDetailContentTitle() : null;
        if (activity != null && !TextUtils.isEmpty(title)) {
            activity.setTitle(title);
        }
        return title;
    }

    /**
     * The name of the object shown, used for the title and when sharing.
     */
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getAsString("name") : null;
    }

    protected void logPageViewedMetric() {
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        // The title is added only when present; the arguments bundle is passed along as it is.
        if (getDetailContentTitle() != null) {
            trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, getDetailContentTitle());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL,
                getTableName(), getArguments(), trackedParameterMap);
    }

    /**
     * Sends a signed out user to log in first where the action needs a user. Actions with a
     * "login to sync" setting ask once and then go on without login.
     *
     * @return true when the action was taken over (a dialog is shown instead)
     */
    boolean actionRedirected(SyncableAction action) {
        // Signed-in users, and events without login, go ahead at once.
        if (AuthenticationHelper.isAuthenticated() || !new OpenedEvent().isLoginEnabled()) {
            return false;
        }
        String syncKey = action.getSyncKey();
        // An action with a sync setting is optional: once the setting is on it proceeds without
        // login, otherwise the optional dialog is shown with the action's ordinal as its type.
        if (syncKey != null) {
            if (AppSetting.settingEnabledForKey(syncKey)) {
                return false;
            }
            showLoginOptionDialog(syncKey, action.ordinal());
            return true;
        }
        // Actions without a sync setting need a login; the action stops here even if no dialog
        // could be built or shown.
        AccessDialogBuilder.Login builder = new AccessDialogBuilder.Login();
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                logIn();
            }
        });
        AlertDialogFragment dialog = builder.build();
        if (dialog != null && isAdded()) {
            dialog.show(getParentFragmentManager(), LOGIN_DIALOG_TAG);
        }
        return true;
    }

    /**
     * Offers to log in so the action syncs; ignoring it is reported to a
     * {@link DetailOptionallyLoginCallback} with the dialog (its arguments carry the type under
     * "optionalLoginDialogType").
     */
    void showLoginOptionDialog(String settingKey, int dialogType) {
        AccessDialogBuilder.LoginToSync builder = new AccessDialogBuilder.LoginToSync(settingKey, null,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        logIn();
                    }

                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        // Only a fragment that implements DetailOptionallyLoginCallback learns
                        // that login was declined; for others the negative button does nothing.
                        if (DetailFragment.this instanceof DetailOptionallyLoginCallback) {
                            ((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(dialog);
                        }
                    }
                });
        AlertDialogFragment dialog = builder.build();
        if (dialog == null || !isAdded()) {
            return;
        }
        // Keeps any arguments the builder set and adds the type, so the negative click handler can
        // read it from the same dialog.
        Bundle args = dialog.getArguments() != null ? dialog.getArguments() : new Bundle();
        args.putInt("optionalLoginDialogType", dialogType);
        dialog.setArguments(args);
        dialog.show(getParentFragmentManager(), LOGIN_DIALOG_TAG);
    }

    private void logIn() {
        // Login starts only when the host is a GuideActivity; with any other host the tap does
        // nothing.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).logIn();
        }
    }

    /**
     * Opens the note editor for the object shown.
     */
    void showDetailEditNotesFragment() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The editor is reached through an nx URL on the notes edit host, with the note table and
        // oid as query parameters; when no intent can be built, nothing opens.
        Uri uri = new Uri.Builder()
                .scheme("nx")
                .authority(getString(R.string.cc_data_host_notes_edit))
                .appendQueryParameter("tableName", getNoteTableName())
                .appendQueryParameter("oid", getNoteEntityOid())
                .build();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, uri.toString());
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Reloads the screen whenever the content at the URI (or below it) changes.
     */
    void registerContentObserver(Uri uri) {
        if (uri == null) {
            return;
        }
        // One observer is created lazily and shared by all URIs; it is bound to the main handler
        // so onChange runs on the main thread.
        if (contentObserver == null) {
            contentObserver = new ContentObserver(mainHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // A change after detaching is ignored; otherwise the whole screen reloads
                    // without saved state.
                    if (isAdded()) {
                        loadData(null);
                    }
                }
            };
        }
        // A URI already registered is skipped, so one change is not delivered twice; passing true
        // also watches every URI below it.
        if (!observedUris.contains(uri)) {
            observedUris.add(uri);
            ApplicationDelegate.getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    void unregisterContentObserver() {
        if (contentObserver != null) {
            // Unregistering the single observer stops it for every URI at once; the observer
            // object is kept and reused if URIs are registered again.
            ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        observedUris.clear();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
