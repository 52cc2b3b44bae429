/*
 * Shows one organization row as a list of binders. buildDataBinders reads the model, its main
 * image asset and a related embedded video, then adds a main section binder. A header and an
 * expandable text binder follow only when the row has a description. The main section is kept in a
 * field so later bookmark changes from setBookmarkedState reach it, and it receives this fragment
 * as its callback. The table name falls back to a fixed value, so the video lookup always has a
 * table to query.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.OrganizationMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EmbeddedVideo;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObjectKt;

import java.util.List;

/**
 * Detail of an organization / sponsor / exhibitor (tableName "organizations"): logo, name,
 * booth location (opens the map), embedded video, note and bookmark buttons, and the description.
 */
public class OrganizationDetailFragment extends BasicDetailFragment<Organization> {

    /**
     * Set only in buildDataBinders and null until then, which is why setBookmarkedState checks it
     * before use.
     */
    private OrganizationDetailMainSection mainSection;

    @NonNull
    @Override
    Class<? extends Organization> getDataModelClass() {
        return Organization.class;
    }

    @Override
    protected String getTableName() {
        String tableName = super.getTableName();
        // A null or empty name from the base class becomes "organizations"; any non-empty name is
        // kept as is.
        return TextUtils.isEmpty(tableName) ? "organizations" : tableName;
    }

    @Override
    protected String getDetailContentTitle() {
        // Null while no model is loaded, so callers must handle a missing title.
        return getDataModel() != null ? getDataModel().getOrganizationName() : null;
    }

    @Override
    protected void buildDataBinders(@NonNull RecyclerViewListBindAdapter adapter, @NonNull List<RecyclerViewDataBinder> binders) {
        Organization organization = getDataModel();
        Asset image = organization.imageMainAsset();
        // The video is looked up by this table name and the row's oid, so an overridden table name
        // also changes which video is found. No video gives a null URL.
        EmbeddedVideo video = SyncObjectKt.getRelatedObject(EmbeddedVideo.class, getTableName(), organization.getOid());
        mainSection = new OrganizationDetailMainSection.Builder()
                .oid(organization.getOid())
                .name(organization.getOrganizationName())
                .imageUrl(image != null ? image.getAssetUrl() : null)
                .locationName(organization.getLocationName())
                .locationOid(organization.getLocationOid())
                .videoUrl(video != null ? video.getEmbeddedUrl() : null)
                .hasNote(hasNote())
                .isBookmarked(isBookmarked())
                .detailMainCallback(this)
                .build();
        binders.add(new OrganizationMainSectionDataBinder(adapter, mainSection));

        // Read by raw column name. A null or empty description skips both the header and the text,
        // so no empty section appears.
        String description = organization.getAsString("organization_description");
        if (!TextUtils.isEmpty(description)) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_description_title)));
            binders.add(new DescriptiveTextDataBinder(adapter, new ExpandableText(description)));
        }
    }

    @Override
    protected void setBookmarkedState(boolean bookmarked) {
        if (mainSection != null) {
            mainSection.setIsBookmarked(bookmarked);
        }
    }
}
