/*
 * Supplies the location-specific parts to BasicDetailFragment: the Location row found by oid, its
 * name as the title, and binders for the main section, an optional description and the sessions
 * held there. The main section object is kept so that bookmark changes can update it after the
 * list was built.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LocationDetailMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.List;

/**
 * Detail of a location (tableName "locations"): name, its place on a map (tap opens the event
 * map at the location), note and bookmark buttons, the description and the sessions held there.
 */
public class LocationDetailFragment extends BasicDetailFragment<Location> {

    private LocationDetailMainSection mainSection;

    @NonNull
    @Override
    Class<? extends Location> getDataModelClass() {
        return Location.class;
    }

    /**
     * When the arguments lack a table name, "locations" is used, so bookmarks and notes still have
     * a table.
     */
    @Override
    protected String getTableName() {
        String tableName = super.getTableName();
        return TextUtils.isEmpty(tableName) ? "locations" : tableName;
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    protected void buildDataBinders(@NonNull RecyclerViewListBindAdapter adapter, @NonNull List<RecyclerViewDataBinder> binders) {
        // The base class calls this only with a loaded model, so location is not null here.
        Location location = getDataModel();
        // The tap target is a map URL made from the location's map oid and its own oid; note and
        // bookmark states are read once here, and later bookmark changes go through
        // setBookmarkedState.
        mainSection = new LocationDetailMainSection.Builder()
                .name(location.getName())
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .url(NavigatorUrl.detailMapUrlWithMapOidAndLocationOids(location.getMapOid(), location.getOid()))
                .hasNote(hasNote())
                .isBookmarked(isBookmarked())
                .detailMainCallback(this)
                .build();
        // Added first so it sits at position 0, the item BasicDetailFragment refreshes after a
        // bookmark change.
        binders.add(new LocationDetailMainSectionDataBinder(adapter, mainSection));

        // The description header and text are added together, and only when there is description
        // text.
        if (!TextUtils.isEmpty(location.getLocationDescription())) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.location_detail_description_title)));
            binders.add(new DescriptiveTextDataBinder(adapter, new ExpandableText(location.getLocationDescription())));
        }

        // Sessions are looked up by the oid argument rather than the loaded model; with none, the
        // header and the section are left out.
        List<SessionRow> sessions = SessionRow.getSessions(SessionRow.SessionType.AT_LOCATION, getOid());
        if (!sessions.isEmpty()) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.location_detail_sessions_title)));
            binders.add(new SessionRowDataBinder(adapter, sessions));
        }
    }

    @Override
    protected void setBookmarkedState(boolean bookmarked) {
        // Before the first build there is no main section to update, so the call does nothing.
        if (mainSection != null) {
            mainSection.setIsBookmarked(bookmarked);
        }
    }
}
