/*
 * Binds the single header row of a location detail page. The row holds the location's name, a map
 * centered on its coordinates with a marker, and note and bookmark buttons that appear only when
 * the opened event enables personal items. Each holder starts its MapView once, when the holder is
 * created, and requests the GoogleMap asynchronously. Map setup can therefore run from either
 * side, each reading the coordinates stored by setupMapData: from bindViewHolder when the map is
 * already there, or from onMapReady when the map arrives. Button taps are forwarded to the data's
 * detail callback, with index 0 for note and 1 for bookmark.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.eventguide.map.GoogleMapInitializer;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.StyledCustomToggleButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailMainSectionDataBinder extends RecyclerViewDataBinder<LocationDetailMainSectionDataBinder.ViewHolder>
{
    /**
     * This may be null. In that case bindViewHolder leaves the row unbound, even though
     * getItemCount still reports one row.
     */
    private final LocationDetailMainSection data;

    public LocationDetailMainSectionDataBinder(RecyclerViewDataBindAdapter binderAdapter, LocationDetailMainSection data)
    {
        super(binderAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_location_detail_main_section, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        holder.initializeMapView();
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position)
    {
        if (data == null)
        {
            return;
        }

        setupTextView(holder.name, data.getName());

        // Setup location map.
        holder.setupMapData(data.getLatitude(), data.getLongitude(), data.getUrl());
        // The coordinates are stored before this check, so whichever of bind and onMapReady runs
        // second finds them. If the map is not ready yet, onMapReady calls setupMap later.
        if (holder.googleMap != null)
        {
            holder.setupMap();
        }

        // The personal-items setting is checked on every bind, so the button bar follows it each
        // time the row is rebound.
        OpenedEvent event = new OpenedEvent();
        if (event.isMyStuffEnabled())
        {
            holder.buttonArea.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            setupNoteButton(holder.noteButton);
            setupBookmarkButton(holder.bookmarkButton);
        }
        else
        {
            holder.buttonArea.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * The view is hidden for null or empty text rather than shown blank. A recycled view is made
     * visible again once text is present.
     */
    private void setupTextView(TextView textView, String text)
    {
        if (!TextUtils.isEmpty(text))
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(@NonNull StyledCustomToggleButton noteButton)
    {
        noteButton.setCheckedState(data.hasNote());
        DetailButtonUtil.setDetailButtonText(noteButton, DetailButtonUtil.DetailButtonType.NOTE);
        noteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback is fetched when the click happens rather than at bind time, so a
                // callback set after binding still receives the tap. If there is none, the tap
                // does nothing.
                BasicDetailMainCallback detailMainCallback = data.getDetailMainCallback();
                if (detailMainCallback != null)
                {
                    // Index 0 stands for the note button, and 1 in setupBookmarkButton stands for
                    // the bookmark button.
                    detailMainCallback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(@NonNull StyledCustomToggleButton bookmarkButton)
    {
        bookmarkButton.setCheckedState(data.isBookmarked());
        DetailButtonUtil.setDetailButtonText(bookmarkButton, DetailButtonUtil.DetailButtonType.BOOKMARK);
        bookmarkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BasicDetailMainCallback detailMainCallback = data.getDetailMainCallback();
                if (detailMainCallback != null)
                {
                    detailMainCallback.bottomButtonClicked(1);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // The count is always exactly one row, whatever data holds.
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback
    {
        public final View buttonArea;
        public final View divider;
        final TextView name;
        final MapView mapView;
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton bookmarkButton;
        /**
         * This stays null until onMapReady delivers the map, and setupMap returns early while it
         * is null.
         */
        GoogleMap googleMap;
        /**
         * Boxed types let a missing coordinate be null, and setupMap then leaves the map
         * unconfigured.
         */
        Double latitude;
        Double longitude;
        String url;

        public ViewHolder(View view)
        {
            super(view);
            name = (TextView) view.findViewById(R.id.view_location_detail_name);
            mapView = (MapView) view.findViewById(R.id.map);
            noteButton = (StyledCustomToggleButton) view.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton) view.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            buttonArea = view.findViewById(R.id.view_person_detail_main_buttonbar);
            divider = (View) view.findViewById(R.id.view_location_detail_divider);
        }

        public void setupMapData(Double latitude, Double longitude, String url)
        {
            this.latitude = latitude;
            this.longitude = longitude;
            this.url = url;
        }

        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            // The maps library is initialized with this row's context before the map is stored and
            // configured.
            MapsInitializer.initialize(itemView.getContext());
            this.googleMap = googleMap;

            setupMap();
        }

        /**
         * Does nothing until the map exists, nor for a location without coordinates (a room of a
         * floor plan has none).
         */
        public void setupMap()
        {
            if (googleMap == null || latitude == null || longitude == null)
            {
                return;
            }

            LatLng latlng = new LatLng(latitude, longitude);
            // A zoom level of 12 centers the camera on the location's coordinates.
            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(latlng, 12);
            new GoogleMapInitializer(false).init(googleMap);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
            {
                @Override
                public void onMapClick(LatLng latLng)
                {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Context context = mapView.getContext();
                    // The url field is read when the map is tapped, so it follows the latest
                    // setupMapData call for this holder.
                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, url));
                }
            });
        }

        /**
         * This is called once per holder, from newViewHolder. Here the holder itself drives the
         * MapView through onCreate and onResume.
         */
        public void initializeMapView()
        {
            if (mapView != null)
            {
                // Initialize the MapView.
                mapView.onCreate(null);
                mapView.onResume();
                // This holder registers as the OnMapReadyCallback, so onMapReady later stores the
                // map and runs setupMap.
                mapView.getMapAsync(this);

                ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                // The map height is set to 30% of the screen height: on a display 2000 pixels
                // tall, it becomes 600 pixels.
                layoutParams.height = (int) (itemView.getContext().getResources().getDisplayMetrics().heightPixels * 0.3);
                mapView.setLayoutParams(layoutParams);
            }
        }
    }
}
