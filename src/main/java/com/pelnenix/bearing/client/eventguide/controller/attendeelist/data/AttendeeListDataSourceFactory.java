/*
 * Paging calls create for the first list and again after each invalidation. invalidateDatasource
 * and setSearchTerm cause that by invalidating the latest data source, which the factory also
 * publishes as LiveData. The search term is held in the factory, so the next data source created
 * picks it up.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.model.Attendee;

/**
 * Creates the attendee list data source for the current sort order and search term; a new
 * search term or an invalidation makes the paged list build a fresh one. The sort order given at
 * construction is the list's first; each later data source follows the event's current order
 * (the attendee options may change it).
 */
public class AttendeeListDataSourceFactory extends DataSource.Factory<Integer, AttendeeListItem> {

    private Attendee.AttendeeSortOrder sortOrder;
    private String searchTerm;
    private final MutableLiveData<AttendeeListDataSource> attendeeListDataSource = new MutableLiveData<>();

    public AttendeeListDataSourceFactory(@Nullable Attendee.AttendeeSortOrder sortOrder, @Nullable String searchTerm) {
        this.sortOrder = sortOrder;
        this.searchTerm = searchTerm;
    }

    @NonNull
    @Override
    public DataSource<Integer, AttendeeListItem> create() {
        // The given order is used only for the first data source. Once one exists, or when no
        // order was given, the current attendee sort order is read again.
        if (attendeeListDataSource.getValue() != null || sortOrder == null) {
            sortOrder = Attendee.AttendeeSortOrder.get();
        }
        AttendeeListDataSource dataSource = new AttendeeListDataSource(sortOrder, new AttendeeListSearchByCriteria(searchTerm));
        // postValue can be called from any thread but publishes later, so getValue may still
        // return the previous data source until the post is delivered.
        attendeeListDataSource.postValue(dataSource);
        return dataSource;
    }

    /**
     * The data source currently in use, or null before the first one was created.
     */
    public MutableLiveData<AttendeeListDataSource> getAttendeeListDataSource() {
        return attendeeListDataSource;
    }

    public void setSearchTerm(@Nullable String searchTerm) {
        this.searchTerm = searchTerm;
        invalidateDatasource();
    }

    public void invalidateDatasource() {
        AttendeeListDataSource dataSource = attendeeListDataSource.getValue();
        // Before the first create there is nothing to invalidate. A search term set then is still
        // used by that first create.
        if (dataSource != null) {
            dataSource.invalidate();
        }
    }
}
