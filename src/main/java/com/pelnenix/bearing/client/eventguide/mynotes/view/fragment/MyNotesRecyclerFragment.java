/*
 * Hosts the notes list. It builds the adapter and view model, loads notes through the loader, and
 * reloads on every resume and whenever a sync or user-update local broadcast arrives while the
 * fragment is started. To delete a note, the action listener records the row position and shows
 * the confirmation dialog, and onMyNoteDeleted later removes that row. The position is saved in
 * instance state and the dialog's listener is set again in onViewCreated, so the flow survives
 * recreation. The export menu item shows only when the list has notes, and it is refreshed by
 * invalidating the options menu.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNotesAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.List;

/**
 * Fragment to host the MyNotesRecyclerView
 */
public class MyNotesRecyclerFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks< List< MyNote > >, MyNoteDeletionConfirmDialog.OnDeletedListener {

    private static final String TAG = MyNotesRecyclerFragment.class.getSimpleName();

    private MyNotesViewModel viewModel;
    private ItemTouchHelperExtension helper;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;
    private BroadcastReceiver broadcastReceiver;

    /** custom action listener to let the view know when needed. */
    private IMyNotesAction myNotesActionListener;
    /**
     * -1 means no deletion is pending, and onMyNoteDeleted ignores any negative value.
     */
    private int adapterPositionDeleted = -1;

    @Override
    protected int getContentId() {
        return R.layout.my_notes_layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // the view model and adapter take care of view logic.
        MyNotesRecyclerAdapter recyclerAdapter = new MyNotesRecyclerAdapter(getMyNotesActionListener());
        viewModel = new MyNotesViewModel(recyclerAdapter, getMyNotesActionListener());

        if (savedInstanceState != null) {
            // Restores the pending deletion position so a dialog confirmed after recreation still
            // removes the right row.
            adapterPositionDeleted = savedInstanceState.getInt("key_position_deleted", -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(getString(R.string.my_notes_title));
        viewModel.logMyNotesMetrics(getString(R.string.my_notes_title), this.getArguments());

        // Registering here and unregistering in onStop means broadcasts trigger reloads only while
        // the fragment is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader throws away the previous result and queries again, so the list is fresh
        // after returning from the edit page.
        reloadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (helper != null) {
            // Closes any row left swiped open so it does not stay open when the user comes back.
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(viewModel.getAdapter());
        
        // attach a swipeable helper.
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setEmptyListViewHolder(view);

        // A dialog that survived recreation has no listener, so it is set again here so that
        // confirming still removes the row.
        MyNoteDeletionConfirmDialog dialog =
                (MyNoteDeletionConfirmDialog)getParentFragmentManager().findFragmentByTag(MyNoteDeletionConfirmDialog.TAG);
        if (dialog != null) {
            dialog.setOnDeletedListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id instead of starting a new
        // query.
        LoaderManager.getInstance(this).initLoader(R.id.cc_my_notes_loader, null, this);
    }

    @NonNull
    @Override
    public Loader< List< MyNote > > onCreateLoader(int id, Bundle args) {
        // Loading is switched on here and switched off in onLoadFinished; reloadList also passes
        // through here via restartLoader.
        setLoading(true);
        return new MyNotesAsyncTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader< List< MyNote > > loader, List< MyNote > data) {
        // swapData runs before updateEmptyView so the empty view reflects the new list, and the
        // export icon is refreshed last.
        setLoading(false);
        viewModel.swapData(data);
        viewModel.updateEmptyView();
        updateExportIcon();
    }

    @Override
    public void onLoaderReset(@NonNull Loader< List< MyNote > > loader) {
        // Drops the adapter's reference to the loader's list, which then counts as empty.
        viewModel.swapData(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_notes_recycler_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem exportIcon = menu.findItem(R.id.action_export);
        // The export item is hidden whenever the adapter has no rows, including when its data is
        // null.
        exportIcon.setVisible((viewModel != null && !viewModel.getAdapter().isEmpty()));

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            // The cast requires the host activity to be MyNotesActivity; any other host throws
            // ClassCastException.
            viewModel.shareNotesByEmail((MyNotesActivity)getActivity());
            viewModel.logNotesExportMetrics();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the pending deletion position across recreation, where onCreate reads it back.
        outState.putInt("key_position_deleted", adapterPositionDeleted);
        super.onSaveInstanceState(outState);
    }

    private void registerBroadcastReceiver() {
        // The null check keeps repeated onStart calls to a single receiver; unregister resets the
        // field so the next onStart registers again.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast arriving after the fragment is detached does not reload.
                    if (isAdded()) {
                        reloadList();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelnenix.userAggregateSynced");
            filter.addAction("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver =  null;
        }
    }

    private void reloadList() {
        LoaderManager.getInstance(this).restartLoader(R.id.cc_my_notes_loader, null, this);
    }

    private IMyNotesAction getMyNotesActionListener() {
        // Created on first use and cached, so every caller gets the same listener.
        if (myNotesActionListener == null) {
            myNotesActionListener = new MyNotesActionListener();
        }

        return myNotesActionListener;
    }

    private void updateExportIcon() {
        if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onMyNoteDeleted() {
        // Example: tapping delete on row 2 stores 2; confirming then calls removeNote(2), and if
        // that leaves the list empty the menu is invalidated so export hides.
        if (adapterPositionDeleted >= 0) {
            viewModel.getAdapter().removeNote(adapterPositionDeleted);
            if (viewModel.getAdapter().isEmpty()) {
                updateExportIcon();
            }
        }
    }

    private class MyNotesActionListener implements IMyNotesAction {
        @Override
        public void login() {
            try {
                AuthenticationHelper.redirectActivityToLoginPage(
                        MyNotesRecyclerFragment.this.getActivity(),
                        "nx://notes");
            } catch (Exception e) {
                CCLogger.error(TAG, "login",
                        "Exception occurred while logging in", e);
            }
        }

        @Override
        public void showDeleteConfirmationDialog(CompassItem compassItem, int position) {
            // Stored before the dialog is shown so onMyNoteDeleted knows which row to remove once
            // deletion is confirmed.
            adapterPositionDeleted = position;

            final MyNoteDeletionConfirmDialog dialog =
                    MyNoteDeletionConfirmDialog.newInstance(compassItem);
            dialog.setOnDeletedListener(MyNotesRecyclerFragment.this);
            dialog.show(MyNotesRecyclerFragment.this.getParentFragmentManager(), MyNoteDeletionConfirmDialog.TAG);
        }
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        // Created once and cached, so each onCreateView attaches a helper with the same callback
        // instance.
        if (itemTouchHelperCallback == null) {
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelper.START);
        }

        return itemTouchHelperCallback;
    }
}
