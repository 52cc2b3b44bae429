/*
 * Turns a loaded detail object into a RecyclerView of section binders. After each load,
 * buildOtherObjects asks the subclass for binders and makes a new adapter, and
 * onFinishFetchingAllRelatedObjects attaches it, restores the scroll position and hides the
 * progress bar. The scroll position is captured in onPause and saved with the instance state.
 * Bookmark taps may first ask about logging in; the bookmark is written in the background while
 * the main section at position 0 is updated right away.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.AccessibilityUtility;

import java.util.List;

/**
 * Common part of the location, organization, person and page details: a list of section binders
 * (built by {@link #buildDataBinders}) shown in view_detail_main_list, with the note (0) and
 * bookmark (1) buttons of the main section.
 */
public abstract class BasicDetailFragment<T extends SyncObject> extends ShareableDetailFragment<T> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    /**
     * Bundle key of the layout manager state; onCreate reads it back with the same key.
     */
    private static final String LIST_STATE = "recycler_layout_position";

    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Last captured scroll state; null until a pause or a restore provides one.
     */
    private Parcelable listState;
    private BookmarkHelper bookmarkHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper();
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Captured on every pause, so a later save and a reload within the same instance both
            // use the most recent position.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes whatever was last captured, which may be null.
        outState.putParcelable(LIST_STATE, listState);
    }

    /**
     * The sections to show for the loaded data model (never called without one).
     */
    protected abstract void buildDataBinders(@NonNull RecyclerViewListBindAdapter adapter,
                                             @NonNull List<RecyclerViewDataBinder> binders);

    /**
     * Updates the bookmark state shown by the main section.
     */
    protected abstract void setBookmarkedState(boolean bookmarked);

    protected boolean hasNote() {
        // True when at least one note CompassItem exists for the note table and entity oid, which
        // subclasses may point at another object than the one shown.
        return SyncObject.getCount(CompassItem.class, CompassItem.NoteFactory.getCriteria(),
                CompassItem.ShareType.NOTE.name(), getNoteTableName(), getNoteEntityOid()) > 0;
    }

    protected boolean isBookmarked() {
        return Bookmark.isBookmark(getTableName(), getOid());
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        super.buildOtherObjects(savedInstanceState);
        // Without a model no binders are built, and the adapter from an earlier load, if any,
        // stays in place.
        if (getDataModel() == null) {
            return;
        }
        // A fresh adapter per load keeps sections of a previous model out of the new list.
        RecyclerViewListBindAdapter newAdapter = new RecyclerViewListBindAdapter();
        List<RecyclerViewDataBinder> binders = new java.util.ArrayList<>();
        buildDataBinders(newAdapter, binders);
        newAdapter.addAllBinder(binders);
        adapter = newAdapter;
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();
        View view = getView();
        if (view == null) {
            return;
        }
        recyclerView = view.findViewById(R.id.view_detail_main_recyclerview);
        recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        AccessibilityUtility.removeListIndicator(recyclerView);
        // Restoring after setAdapter lets the layout manager apply the saved position to the new
        // items.
        if (listState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        ProgressBar progressBar = view.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);
        View empty = view.findViewById(R.id.view_detail_main_empty);
        if (empty != null) {
            // The empty view shows only when the load found no model; layouts without one skip
            // this step.
            empty.setVisibility(getDataModel() == null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void bottomButtonClicked(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                // The note editor opens unless actionRedirected showed a login dialog instead.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                // A signed-out user is asked about logging in unless the loginToSyncBookmarks
                // setting is already on; dialog type 0 ties the answer back to
                // onOptionalLoginIgnored.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    toggleBookmark();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Declining to log in still bookmarks (the bookmark then stays on this device).
     */
    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        Bundle args = dialog.getArguments();
        // Only a dialog of type 0, the bookmark one, leads to a toggle here; other types are
        // ignored.
        if (args != null && args.getInt("optionalLoginDialogType") == 0) {
            toggleBookmark();
        }
    }

    protected void toggleBookmark() {
        // The new state is the opposite of what is stored now: an unbookmarked object becomes
        // bookmarked.
        boolean bookmarked = !isBookmarked();
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), bookmarked);
        // The UI updates at once instead of waiting for the asynchronous write.
        setBookmarkedState(bookmarked);
        if (adapter != null) {
            // Position 0 is the main section, the first binder subclasses add, which draws the
            // bookmark button.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && getDataModel() != null) {
            // The stored state is read again on resume, so a bookmark changed while this screen
            // was paused shows correctly.
            setBookmarkedState(isBookmarked());
            adapter.notifyItemChanged(0);
        }
    }
}
