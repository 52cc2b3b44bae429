/*
 * Shows a content page whose model class is chosen at run time from the table name, as a single
 * main section with name, description and image. When no class is registered for the table,
 * getDataModelClass falls back to SyncObject and buildDataModel then builds nothing. Pages keep no
 * bookmark state, so setBookmarkedState ignores its argument.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.PageMainSectionDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.List;

/**
 * A content page (tableName "pages"): image, title and rich-text body with links. The row is
 * read through the model class registered for the pages table.
 */
public class PageDetailFragment extends BasicDetailFragment<SyncObject> {

    @NonNull
    @Override
    Class<? extends SyncObject> getDataModelClass() {
        // The lookup goes through getTableName, so the "pages" fallback applies here too. The
        // false flag is passed unchanged.
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(getTableName(), false);
        return modelClass != null ? modelClass : SyncObject.class;
    }

    @Nullable
    @Override
    protected SyncObject buildDataModel() {
        // SyncObject here can only be the fallback from getDataModelClass, meaning no model class
        // is registered for the table. Returning null avoids building a model of the bare base
        // class.
        if (getDataModelClass() == SyncObject.class) {
            return null;
        }
        return super.buildDataModel();
    }

    @Override
    protected String getTableName() {
        String tableName = super.getTableName();
        // A null or empty table name from the base class becomes "pages".
        return TextUtils.isEmpty(tableName) ? "pages" : tableName;
    }

    @Override
    protected void buildDataBinders(@NonNull RecyclerViewListBindAdapter adapter, @NonNull List<RecyclerViewDataBinder> binders) {
        SyncObject page = getDataModel();
        // Name and description are read by raw column name. The image URL is null when the page
        // has no main asset.
        Asset image = page.imageMainAsset();
        PageDetailMainSection mainSection = new PageDetailMainSection.Builder()
                .name(page.getAsString("name"))
                .description(page.getAsString("description"))
                .imageUrl(image != null ? image.getAssetUrl() : null)
                .build();
        binders.add(new PageMainSectionDataBinder(adapter, mainSection));
    }

    @Override
    protected void setBookmarkedState(boolean bookmarked) {
        // pages have no bookmark button
    }
}
