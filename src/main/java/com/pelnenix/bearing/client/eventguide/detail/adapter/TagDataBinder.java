/*
 * Shows an item's tags as a single RecyclerView row: a section title plus a FlowLayout holding one
 * inflated button per Tag. The title is resolved once when the holder is created, and each bind
 * rebuilds the buttons from tagListData. Every button carries its Tag as its view tag and shares
 * one click listener. That listener turns the Tag into a URL through the tagBaseUrl format
 * pattern, opens the resulting activity, and logs the tap with entityTableName.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledMaterialButton;

import java.util.List;

public class TagDataBinder extends RecyclerViewDataBinder<TagDataBinder.ViewHolder> {
    private List<Tag> tagListData;
    private String tagBaseUrl;
    private final String entityTableName;
    private final LocalizationResIdHelper resIdHelper;

    public TagDataBinder(@NonNull RecyclerViewDataBindAdapter adapter,
                         List<Tag> tagData,
                         @NonNull String tagBaseUrl,
                         @NonNull String tableName,
                         @NonNull LocalizationResIdHelper resIdHelper) {
        super(adapter);
        this.tagListData = tagData;
        this.tagBaseUrl = tagBaseUrl;
        this.entityTableName = tableName;
        this.resIdHelper = resIdHelper;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View rootView = layoutInflater.inflate(R.layout.view_session_detail_section_tags, parent, false);
        ViewHolder viewHolder = new ViewHolder(rootView);
        Resources resources = viewHolder.itemView.getResources();
        // The title is looked up by resource name through resIdHelper, and only once per holder
        // because it does not depend on position.
        int sectionTitleID = resIdHelper.getStringResId(resources, "detail_tags_title");
        viewHolder.sectionTitle.setText(resources.getText(sectionTitleID));
        return viewHolder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Position is ignored: getItemCount is 1, so the only row always shows the whole list.
        populateTags(holder, tagListData);
    }

    private void populateTags(ViewHolder viewHolder, @NonNull List<Tag> tagList) {
        // An empty list returns here before clearing, so any buttons already in the layout stay as
        // they are.
        if (viewHolder.itemView == null || tagList.size() <= 0) {
            return;
        }

        // Holders can be bound again, and clearing first keeps each bind from appending a second
        // copy of every button.
        if (viewHolder.flowLayout.getChildCount() > 0) {
            viewHolder.flowLayout.removeAllViews();
        }

        for (final Tag t : tagList) {
            // Inflated with attachToRoot false so the FlowLayout's layout params are applied, then
            // added explicitly below. The cast needs the layout's root view to be a
            // StyledMaterialButton.
            StyledMaterialButton materialButton = (StyledMaterialButton) LayoutInflater
                    .from(viewHolder.flowLayout.getContext())
                    .inflate(R.layout.view_session_detail_item_tag, viewHolder.flowLayout, false);
            materialButton.setText(t.getName());
            materialButton.setOnClickListener(tagClickListener);
            // tagClickListener reads this Tag back, which is how one listener instance serves
            // every button.
            materialButton.setTag(t);

            viewHolder.flowLayout.addView(materialButton);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sectionTitle;
        FlowLayout flowLayout;

        public ViewHolder(final View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.view_detail_tags_section_title);
            flowLayout = itemView.findViewById(R.id.view_session_detail_flowlayout);
        }
    }

    @Override
    public int getItemCount() {
        // One row holds every tag, whatever the size of the list.
        return 1;
    }

    /**
     * Creates a tag destination url
     *
     * @param tag tag object to resolve
     * @return configured nx url string
     */
    @Nullable
    private String getTagUrl(Tag tag) {
        // tagBaseUrl is a format pattern whose first placeholder receives the tag oid. For
        // example, a pattern containing one %s comes back with the %s replaced by that oid.
        return String.format(tagBaseUrl, tag.getOid());
    }

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object data = view.getTag();
            // Views that carry no Tag are ignored.
            if (data instanceof Tag) {
                Tag destinationTag = ((Tag) data);
                String nxUrl = getTagUrl(destinationTag);
                if(TextUtils.isEmpty(nxUrl)){
                    return;
                }
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
                view.getContext().startActivity(intent);

                // Logged only after a URL was produced and the activity was started.
                AnalyticsEngine.logEventTagTappedAction(TrackedParameterContext.ACTION_CONTEXT_DETAIL, destinationTag.getName(), entityTableName, destinationTag.getOid());
            }
        }
    };
}
