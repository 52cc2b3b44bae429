/*
 * Binds a single page main-section row from one PageDetailMainSection: an image with a title,
 * followed by a description that can contain links. The title is shown or hidden together with the
 * image, while the description is handled on its own. The ViewHolder installs
 * SafeLinkMovementMethod once, so links placed by NXLinkify respond to touches.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

/**
 * @intent data binding for page detail main section
 */
public class PageMainSectionDataBinder extends RecyclerViewDataBinder<PageMainSectionDataBinder.ViewHolder> {

    private PageDetailMainSection data;

    public PageMainSectionDataBinder(@NonNull RecyclerViewDataBindAdapter dataBindAdapter, @NonNull PageDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @NonNull
    @Override
    public PageMainSectionDataBinder.ViewHolder newViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_page_detail_main_section, parent, false);
        return new PageMainSectionDataBinder.ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // If data is null the bind is skipped and the views keep their current state.
        if (data == null) {
            return;
        }

        //set main image
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.mainImage.setVisibility(View.VISIBLE);

            // Double-brace initialisation builds an anonymous Options subclass with fitCenter and
            // crossFade turned on.
            final ImageLoader.Options options = new ImageLoader.Options() {{
                fitCenter = true;
                crossFade = true;
            }};
            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(), options);

            //Set title
            if (!TextUtils.isEmpty(data.getName())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(data.getName());
            }
        } else {
            holder.mainImage.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
        }

        //Set main content of the section
        if (!TextUtils.isEmpty(data.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            // NXLinkify writes the description into the TextView with links, using the view's own
            // context.
            NXLinkify.setDescription(data.getDescription(), holder.description, holder.description.getContext());
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // This binder always reports exactly one item.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        TextView title;
        TextView description;

        public ViewHolder(View itemView) {
            super(itemView);

            mainImage = itemView.findViewById(R.id.view_page_detail_main_image);
            title = itemView.findViewById(R.id.view_page_detail_name);
            description = itemView.findViewById(R.id.view_page_detail_description);
            // Set once per holder, so every description bound into this holder handles link taps
            // through SafeLinkMovementMethod.
            description.setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
