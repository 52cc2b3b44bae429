/*
 * Supplies subclasses with the photo list of one entity, read from the fragment arguments on first
 * use and then cached. An explicit photo list in the arguments takes precedence. Otherwise the
 * image assets are queried by table name and oid, and a missing value yields an empty list.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery screens of an entity (arguments "tableName", "oid"). The photos are the
 * ones handed in under "allPhotos" (e.g. a session's planner and user photos), else the image
 * assets of the entity.
 */
public abstract class BaseGalleryFragment extends Fragment {

    public static final String ARG_ALL_PHOTOS = "allPhotos";

    @Nullable
    private List<Asset> detailImages;

    @Nullable
    protected String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    @Nullable
    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    @NonNull
    public List<Asset> getDetailImages() {
        // Loaded once per fragment instance; later argument changes or newly synced assets are not
        // picked up.
        if (detailImages == null) {
            detailImages = loadDetailImages();
        }
        return detailImages;
    }

    @NonNull
    private List<Asset> loadDetailImages() {
        List<Asset> images = new ArrayList<>();
        Bundle args = getArguments();
        // Once the key is present the database is never queried, even if the list is null or
        // empty; entries that are not Asset instances are dropped.
        if (args != null && args.containsKey(ARG_ALL_PHOTOS)) {
            ArrayList<Parcelable> photos = args.getParcelableArrayList(ARG_ALL_PHOTOS);
            if (photos != null) {
                for (Parcelable photo : photos) {
                    if (photo instanceof Asset) {
                        images.add((Asset) photo);
                    }
                }
            }
            return images;
        }
        String tableName = getTableName();
        String oid = getOid();
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
            return images;
        }
        // Matches the entity's assets whose type starts with IMAGE, with table name and oid bound
        // as parameters; a null result leaves the list empty.
        List<Asset> assets = SyncObject.findByCriteria(Asset.class,
                "entity_table_name = ? AND entity_record_oid = ? AND asset_type LIKE 'IMAGE%'",
                new String[]{tableName, oid});
        if (assets != null) {
            images.addAll(assets);
        }
        return images;
    }
}
