/*
 * Collects assets and, on show, opens a full screen black dialog holding a horizontal RecyclerView
 * that snaps one photo per swipe, scrolled to the tapped photo. show copies the collected list, so
 * later addAsset or clearAllAssets calls do not change a dialog already open. PageAdapter builds
 * each page in code as an image with a caption along the bottom. It binds the asset URL into the
 * page, or the thumbnail URL when that is empty.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos of an entity full screen, one page per photo (swipe to go on), starting at
 * the photo tapped. The photos are the ones added to the loader.
 */
public class FullScreenImageLoader {

    private final Context context;
    private final String tableName;
    private final String oid;
    private final List<Asset> assets = new ArrayList<>();

    public FullScreenImageLoader(Context context, String tableName, String oid) {
        this.context = context;
        this.tableName = tableName;
        this.oid = oid;
    }

    /**
     * Null assets are skipped; duplicates are kept, so the same photo can appear on two pages.
     */
    public void addAsset(Asset asset) {
        if (asset != null) {
            assets.add(asset);
        }
    }

    public void addAllAssets(List<Asset> list) {
        if (list != null) {
            for (Asset asset : list) {
                addAsset(asset);
            }
        }
    }

    public void clearAllAssets() {
        assets.clear();
    }

    public String getTableName() {
        return tableName;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Opens the full screen view at the given photo.
     */
    public void show(Asset asset) {
        // Because && binds tighter than ||, this returns when there is no context, or when nothing
        // was collected and no asset was given.
        if (context == null || assets.isEmpty() && asset == null) {
            return;
        }
        final List<Asset> pages = new ArrayList<>(assets);
        // indexOf compares with Asset.equals. Example: collected [a, b, c] and show(b) starts at
        // page 1; show(d) gives pages [d, a, b, c] starting at page 0.
        int start = pages.indexOf(asset);
        if (start < 0) {
            pages.add(0, asset);
            start = 0;
        }

        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        RecyclerView pager = new RecyclerView(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // The snap helper turns free horizontal scrolling into paging, stopping on one page per
        // swipe.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.setAdapter(new PageAdapter(pages));
        pager.scrollToPosition(start);
        dialog.setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    private static class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
        private final List<Asset> pages;

        PageAdapter(List<Asset> pages) {
            this.pages = pages;
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout page = new FrameLayout(parent.getContext());
            // Full-size layout params make each page as wide as the pager, so one photo is visible
            // at a time.
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView caption = new TextView(parent.getContext());
            caption.setTextColor(Color.WHITE);
            // Padding is in raw pixels, so its visible size differs between screen densities.
            caption.setPadding(32, 16, 32, 32);
            page.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return new PageHolder(page, image, caption);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            Asset asset = pages.get(position);
            String url = asset.getAssetUrl();
            if (TextUtils.isEmpty(url)) {
                // Without an asset URL, the thumbnail URL passed through
                // BucketUtil.parseThumbBucketFlag is used; if that is empty too the page shows
                // only its caption.
                url = BucketUtil.parseThumbBucketFlag(asset.getThumbnailUrl());
            }
            // Pages are recycled, so the previous photo is cleared first; otherwise a page whose
            // URL is empty, or still loading, would show another asset's image.
            holder.image.setImageDrawable(null);
            holder.image.setContentDescription(asset.getCaption());
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.loadImage(holder.image, url);
            }
            holder.caption.setText(asset.getCaption());
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        static class PageHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView caption;

            PageHolder(@NonNull FrameLayout itemView, ImageView image, TextView caption) {
                super(itemView);
                this.image = image;
                this.caption = caption;
            }
        }
    }
}
