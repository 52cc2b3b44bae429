/*
 * Turns the launching link and intent into the arguments of one gallery grid fragment placed in
 * the container, and titles the screen for photos.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The gallery of an entity (nx://gallery?galleryMode=GRID&tableName=..&oid=.., photos handed in
 * under the extra "allPhotos"): shows the gallery fragment of the requested mode with the link's
 * parameters and the intent's extras as its arguments.
 */
public class GalleryDispatchActivity extends GuideActivity {

    private static final String GALLERY_FRAGMENT_TAG = "gallery_fragment_tag";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment with its arguments, so
        // adding another here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = new Bundle();
        Uri data = getIntent().getData();
        // Query parameters are only readable on hierarchical URIs; Uri.getQueryParameterNames
        // throws on opaque ones.
        if (data != null && data.isHierarchical()) {
            for (String key : data.getQueryParameterNames()) {
                args.putString(key, data.getQueryParameter(key));
            }
        }
        // Extras go in after the query parameters, so an extra overrides a link parameter of the
        // same key, for example tableName.
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        // GRID is the only mode the app links to (a photo section's "show all"); the grid shows any other too.
        Fragment fragment = new GalleryGridFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, GALLERY_FRAGMENT_TAG)
                .commit();
        setTitle(R.string.session_detail_photos_title);
    }
}
