/*
 * Drives a map's marker layers from three footer buttons. Each tap sets a filter on a lazily
 * created MapMarkerDataSource and loads it. The data source reports results through the delegate
 * callbacks, and this class forwards them to its own delegate, which draws or removes markers. The
 * selected button's view id is kept in _selected, with 0 meaning none, and is parcelled along with
 * the map and the data source. initViews must run before any show method or selectDefaultButton,
 * since those use the button views it looks up.
 */
package com.pelnenix.bearing.client.maps.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants$MapFilterMode;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * The MapMarkerManager acts as a bridge between the map UI and the {@link MapMarkerDataSource}:
 * it drives the data source from the footer buttons and forwards results to its delegate.
 *
 */
public class MapMarkerManager implements MapMarkerDataSource.MapMarkerDataSourceDelegate, Parcelable {

    MapMarkerDataSource _dataSource;
    final Set<View> _buttons;
    int _selected;
    View _allLocations;
    View _bookmarks;
    View _reminders;

    public interface MapMarkerManagerDelegate {
        public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations);

        public void clearSearch(View lastSelectedButton);

        public void onNoResultsForSearch();

        public void onNoMoreResults(boolean hasMoreResults);

        public void removeAllMarkers();
    }

    /**
     * Held weakly, so the manager does not keep its delegate alive; every forward checks for null
     * because the referent may already be gone.
     */
    WeakReference<MapMarkerManagerDelegate> _delegate;
    Map _map;
    LocationWrapperFactory.BaseLocation currentCalloutLocation;

    public MapMarkerManager(Map map, MapMarkerManagerDelegate delegate) {
        _map = map;
        _buttons = new HashSet<>();
        this.setDelegate(delegate);
    }

    /**
     * Created on first use with this manager as its delegate, so its results reach
     * onReceiveResults.
     */
    public MapMarkerDataSource getDataSource() {
        if (_dataSource == null) {
            _dataSource = new MapMarkerDataSource(_map);
            _dataSource.setDelegate(this);
        }
        return _dataSource;
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        _delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    public MapMarkerManagerDelegate getDelegate() {
        if (_delegate != null) {
            return _delegate.get();
        }
        return null;
    }

    @Override
    public void onReceiveResults(LocationWrapperFactory.BaseLocation... locations) {
        if (getDelegate() != null) {
            getDelegate().showMarkersAtLocations(locations);
        }
    }

    @Override
    public void onNoMoreResults(boolean hasMoreResults) {
        if (getDelegate() != null) {
            getDelegate().onNoMoreResults(hasMoreResults);
        }

    }

    @Override
    public void onNoResults() {
        if (getDelegate() != null) {
            getDelegate().onNoResultsForSearch();
        }

    }

    @Override
    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation location) {
        this.currentCalloutLocation = location;
    }

    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation() {
        return currentCalloutLocation;
    }

    /////////////////////////////////////////////////////////////////////////
    //////Parcelable Methods
    /////////////////////////////////////////////////////////////////////////

    public static final Creator<MapMarkerManager> CREATOR = new Creator<MapMarkerManager>() {

        @Override
        public MapMarkerManager createFromParcel(Parcel in) {
            return new MapMarkerManager(in);
        }

        @Override
        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };

    /**
     * An unparcelled manager has no delegate until setDelegate is called and no button views until
     * initViews runs. The data source, whether unparcelled or newly built from the map, is pointed
     * back at this instance.
     */
    public MapMarkerManager(Parcel in) {
        this.readFromParcel(in);
        getDataSource().setDelegate(this);
        // will not parcel buttons
        _buttons = new HashSet<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the order readFromParcel reads back: map, data source, then
        // selected id.
        dest.writeParcelable(_map, flags);
        dest.writeParcelable(_dataSource, flags);
        dest.writeInt(_selected);
    }

    void readFromParcel(Parcel in) {
        _map = in.readParcelable(Map.class.getClassLoader());
        _dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        _selected = in.readInt();
    }

    /////////////////////////////////////////////////////////////////////////
    //////UI Specific functionality
    /////////////////////////////////////////////////////////////////////////

    public void initViews(View view) {
        if (view == null) {
            return;
        }
        _buttons.clear();
        _allLocations = view.findViewById(R.id.cc_event_map_footer_location);
        _bookmarks = view.findViewById(R.id.cc_event_map_footer_bookmark);
        _reminders = view.findViewById(R.id.cc_event_map_footer_reminder);
        _buttons.add(_allLocations);
        _buttons.add(_bookmarks);
        _buttons.add(_reminders);
        // Restores the highlight of a selection kept across parcelling by comparing each button's
        // id with _selected.
        for (View b : _buttons) {
            if (b.getId() == _selected) {
                b.setSelected(true);
            }
        }
        this.initButtonClickAction(view);
    }

    /**
     * Tapping the selected button turns its filter off and loads only the persistent markers.
     * Tapping another button clears any search, loads the filter named by the view's tag and
     * unselects the other buttons. For example, with all locations selected, a tap on bookmarks
     * sets _selected to its id, loads BOOKMARKS and deselects all locations. A second tap on
     * bookmarks resets _selected to 0 and loads mode NONE.
     */
    protected synchronized void updateSelectedState(View view) {
        _selected = view.getId();
        clearMarkers();
        if (view.isSelected()) {
            view.setSelected(false);
            _selected = 0; // Reset selected view's ID
            showPersistentOnly();
        } else {
            getDelegate().clearSearch(view);
            // The show method reached here also marks the tapped view selected and stores its id,
            // so the loop below skips exactly that view.
            showMarkersForView((String) view.getTag());

            for (View b : _buttons) {
                // set all other views as being unselected, but do not touch the clicked view
                if (b.getId() != _selected) {
                    b.setSelected(false);
                }
            }
        }
    }

    protected void initButtonClickAction(View view) {
        if (view == null) {
            return;
        }
        // One listener serves all three buttons, but it is attached only to views already in
        // _buttons, which is why initViews fills the set before calling this.
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapMarkerManager.this.updateSelectedState(v);
            }
        };

        for (View b : _buttons) {
            b.setOnClickListener(onClick);
        }
    }

    /**
     * This check and show the markers based on the view which was clicked.
     */
    protected void showMarkersForView(String tag) {
        // Any tag other than these three, or no tag at all, loads no filter, while
        // updateSelectedState still unselects the other buttons.
        if ("allLocations".equals(tag)) {
            showAllMarkers();
        } else if ("bookmarks".equals(tag)) {
            showBookmarkedMarkers();
        } else if ("reminders".equals(tag)) {
            showReminderMarkers();
        }
    }

    /**
     * This sets the states of the buttons to false and resets the selected button.
     */
    public void clearButtonStates() {
        for (View b : _buttons) {
            b.setSelected(false);
        }
        _selected = 0;
    }

    /**
     * Mode NONE is the state with no footer filter active, reached when a selected button is
     * tapped again.
     */
    public void showPersistentOnly() {
        MapMarkerDataSource dataSource = getDataSource();
        dataSource.applyFilter(CCMapConstants$MapFilterMode.NONE);
        dataSource.load();
    }

    public void showAllMarkers() {
        MapMarkerDataSource dataSource = getDataSource();
        dataSource.applyFilter(CCMapConstants$MapFilterMode.ALL);
        dataSource.load();

        // Button state is set here as well, so calls from outside updateSelectedState also
        // highlight the matching button.
        _allLocations.setSelected(true);
        _selected = _allLocations.getId();
    }

    public void reload() {
        this.clearMarkers();
        this.getDataSource().reload();
    }

    public void showBookmarkedMarkers() {
        MapMarkerDataSource dataSource = getDataSource();
        dataSource.applyFilter(CCMapConstants$MapFilterMode.BOOKMARKS);
        dataSource.load();

        _bookmarks.setSelected(true);
        _selected = _bookmarks.getId();
    }

    public void showReminderMarkers() {
        MapMarkerDataSource dataSource = getDataSource();
        dataSource.applyFilter(CCMapConstants$MapFilterMode.REMINDERS);
        dataSource.load();

        _reminders.setSelected(true);
        _selected = _reminders.getId();
    }

    /**
     * A text search replaces the filter results: drawn markers are removed and every button is
     * unselected before the query goes to the data source.
     */
    public void searchForMarkers(String term) {
        this.clearMarkers();
        this.clearButtonStates();
        MapMarkerDataSource dataSource = getDataSource();
        dataSource.search(term);
    }

    public void searchForMarkers(Object[] searchTerms) {
        // A null or empty term array returns at once, leaving the current markers and button
        // states untouched.
        if (searchTerms == null || searchTerms.length <= 0) {
            return;
        } else {
            this.clearMarkers();
            this.clearButtonStates();
            MapMarkerDataSource dataSource = getDataSource();
            dataSource.search(searchTerms);
        }
    }

    public void clearMarkers() {
        if (getDelegate() != null) {
            getDelegate().removeAllMarkers();
        }
    }

    /**
     * All locations becomes the stored selection only when nothing is selected, but its view is
     * marked selected in every case.
     */
    public void selectDefaultButton() {
        if (_selected == 0) {
            _selected = _allLocations.getId();
        }
        _allLocations.setSelected(true);
    }
}
