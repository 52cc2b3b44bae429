/*
 * Supplies a paged attendee list for one event, plus a flag saying whether the signed-in user is
 * hidden from that list. The constructor builds a LivePagedListBuilder over
 * AttendeeListDataSourceFactory and maps each PagedList into an AttendeeListLoadingResult paired
 * with the current data source's loading message. Two listeners keep the data fresh: a content
 * observer on the event's attendees URI and a local broadcast receiver for user updates. Both
 * invalidate the data source so the pager reloads, and the receiver also recomputes the hidden
 * flag. Both are registered in the constructor and removed only in onCleared.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.data.AttendeeListDataSource;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.data.AttendeeListDataSourceFactory;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListLoadingResult;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

public class AttendeeListViewModel extends ViewModel {
    /**
     * True when an authenticated user is not visible on this event's list, and false when nobody
     * is signed in. The value is posted, so it arrives on the main thread after a delay.
     */
    public final MutableLiveData<Boolean> hiddenOnAttendeeList = new MutableLiveData<>();

    private final String eventOid;
    /**
     * Shared by the pager, the observer, the receiver and performSearch. Invalidating it or
     * changing its search term makes the pager build a new PagedList.
     */
    private AttendeeListDataSourceFactory dataSourceFactory;
    public final LiveData<AttendeeListLoadingResult> loadingResult;
    public ContentObserver contentObserver;
    private BroadcastReceiver receiver;

    public AttendeeListViewModel(@NonNull String eventOid, @Nullable String initialSearchTerm) {
        this.eventOid = eventOid;

        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        // Pages of 50 items with placeholders enabled, so positions that are not yet loaded appear
        // as null entries in the PagedList.
        builder.setPageSize(50);
        builder.setEnablePlaceholders(true);

        // The sort order is read once here, so a later change to it does not reach this list. The
        // initial search term may be null.
        dataSourceFactory = new AttendeeListDataSourceFactory(Attendee.AttendeeSortOrder.get(), initialSearchTerm);
        LiveData<PagedList<AttendeeListItem>> data =  new LivePagedListBuilder<>
                (dataSourceFactory, builder.build())
                .build();

        // The no-argument Handler binds to the constructing thread's Looper, so onChange runs on
        // that thread, and the constructor needs a thread that has one.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                dataSourceFactory.invalidateDatasource();
            }
        };

        // Runs for every new PagedList; the message comes from whichever data source the factory
        // currently exposes.
        loadingResult = Transformations.map(data, this::createLoadingResult);
        setupHiddenOnAttendeeListValue();
        Uri uri =  EventContentProvider.buildEntityUri(eventOid, "attendees").build();
        // notifyForDescendants is false, so only changes reported for this exact URI trigger a
        // reload.
        ApplicationDelegate.getContext().getContentResolver().registerContentObserver(uri, false, contentObserver);
        registerUserUpdateReceiver();
    }

    private AttendeeListLoadingResult createLoadingResult(PagedList pagedList) {
        String loadingMessage = null;
        // This stays null until the factory has created a data source, and the loading message
        // then stays null too.
        AttendeeListDataSource dataSource = dataSourceFactory.getAttendeeListDataSource().getValue();
        if (dataSource != null) {
            loadingMessage = dataSource.getLoadingStateMessage();
        }
        return new AttendeeListLoadingResult(pagedList, loadingMessage);
    }

    private void setupHiddenOnAttendeeListValue() {
        if (AuthenticationHelper.isAuthenticated()) {
            User user = User.getInstance();
            hiddenOnAttendeeList.postValue(!user.isVisibleOnAttendeeList(eventOid));
        } else {
            hiddenOnAttendeeList.postValue(false);
        }
    }

    private void registerUserUpdateReceiver() {
        // The receiver is created once but registered on every call; only the constructor calls
        // this method.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A user update may change the user's visibility on the list, so the flag is
                    // recomputed and the list reloaded.
                    switch (action) {
                        case "com.pelnenix.userUpdated":
                            setupHiddenOnAttendeeListValue();
                            dataSourceFactory.invalidateDatasource();
                            break;
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onCleared() {
        // Both registrations live on application-wide objects, so they must be removed here or
        // this view model would keep receiving callbacks after its owner is gone.
        super.onCleared();
        ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        unregisterBroadcastReceiver();
    }

    public void performSearch(String query) {
        // Only passes the query to the factory; reloading for the new term is left to the factory.
        dataSourceFactory.setSearchTerm(query);
    }
}
