/*
 * Binds a single row that shows an entity's photos as a strip of thumbnails in a GridLayout.
 * Binding is posted to the grid so its laid-out width is known. The row then fills as many
 * thumbnail-sized cells as fit, giving the last cell to a show-all button when photos overflow.
 * Each thumbnail loads through ImageLoader, with one delayed retry before an error drawable is
 * shown. The full-screen loader is refilled on every layout pass, so a thumbnail tap opens an
 * asset from the same list that was drawn, while the show-all button launches a gallery screen
 * with the whole list.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoDataBinder<T extends PhotoDataBinder.ViewHolder> extends RecyclerViewDataBinder<T> {
    /**
     * Read again on every bind through getAllSortedPhotos, so a replaced model shows on the next
     * bind.
     */
    protected DetailPhotosModel photos;
    /**
     * Holds the assets a thumbnail tap opens; it is cleared and refilled in setupPhotoThumbs so it
     * matches the latest list drawn.
     */
    private final FullScreenImageLoader fullScreenImageLoader;
    private final String entityTableName;
    private final String entityOid;
    /**
     * Width of one thumbnail cell in pixels, from R.dimen.thumbnail_size; the grid width is
     * divided by it to get the cell count.
     */
    private final int thumbSize;
    private static final String TAG = PhotoDataBinder.class.getSimpleName();
    /**
     * Built lazily and shared by every thumbnail; each thumbnail's tag carries its own Asset.
     */
    private View.OnClickListener onPhotoClickListener;

    //should always have a context
    public PhotoDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull DetailPhotosModel photos, @NonNull String entityTableName, @NonNull String entityOid, @Nullable Context context) {
        super(adapter);
        // Fails before any field is assigned, because both the full-screen loader and the
        // thumbnail size need the context's resources.
        if (context == null) {
            throw new IllegalStateException("Context of " + this + "is null");
        }
        this.photos = photos;
        fullScreenImageLoader = new FullScreenImageLoader(context, entityTableName, entityOid);
        this.entityTableName = entityTableName;
        this.entityOid = entityOid;
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    /**
     * Holds the grid that receives the thumbnails and the optional show-all button.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        GridLayout gridLayout;
        public ViewHolder(View itemView) {
            super(itemView);
            gridLayout = itemView.findViewById(R.id.photos_grid_layout);
        }
    }

    @Override
    public T newViewHolder(ViewGroup parent) {
        View newView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.view_detail_row_photos, parent, false);
        return (T) new ViewHolder(newView);
    }

    @Override
    public void bindViewHolder(T holder, int position) {
        // Position is ignored because getItemCount is 1; each bind rebuilds the whole grid from
        // the current sorted photos.
        populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
    }

    protected void populatePhotos(@NonNull final GridLayout gridLayout, @NonNull final List<Asset> allPhotos) {
        // Posting defers the work until after layout, so getWidth returns the measured width
        // rather than 0 from a view not yet laid out.
        gridLayout.post(() -> setupPhotoThumbs(gridLayout, gridLayout.getWidth(), allPhotos));
    }

    private void setupPhotoThumbs(@NonNull final GridLayout gridLayout, final int width, final List<Asset> photosFromOldestToNewest) {
        LayoutInflater inflater = LayoutInflater.from(gridLayout.getContext());
        // Refilling the loader first keeps full-screen paging in step with the thumbnails;
        // removeAllViews then drops views from an earlier bind of this reused holder.
        fullScreenImageLoader.clearAllAssets();
        fullScreenImageLoader.addAllAssets(photosFromOldestToNewest);
        gridLayout.removeAllViews();

        // Cells that fit across the grid, by integer division: a 1080 px grid with 200 px thumbs
        // gives 5. A non-positive thumb size falls back to one cell, which also avoids dividing by
        // zero.
        final int numberAllowed = (thumbSize > 0)? width / thumbSize : 1;

        final boolean showAllLayout = photosFromOldestToNewest.size() > numberAllowed;
        // One cell is kept for the show-all button when photos outnumber cells: 5 cells and 8
        // photos give 4 thumbnails plus the button, while 5 cells and 3 photos give all 3 and no
        // button.
        int numberItemsStillNeeded = (showAllLayout)? numberAllowed - 1 : photosFromOldestToNewest.size();
        //display as many images as possible in the gridlayout
        for (final Asset asset : photosFromOldestToNewest){
            // The counter drops only for photos that were added, so a skipped asset lets a later
            // one take its cell.
            if (numberItemsStillNeeded == 0){
                break;
            }

            PendingImageLayout photoThumb = (PendingImageLayout)inflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);

            String photoUrl = asset.getThumbnailUrl();
            if (TextUtils.isEmpty(photoUrl)){
                // Fall back to the asset url when the photo has no thumbnail.
                photoUrl = BucketUtil.parseThumbBucketFlag(asset.getAssetUrl());
            }
            // An asset with neither a thumbnail nor a usable asset URL is left out and does not
            // use up a cell.
            if (!TextUtils.isEmpty(photoUrl)){
                photoThumb.getImageView().setVisibility(View.VISIBLE);
                // An IllegalArgumentException from the load is only logged; the thumbnail is still
                // tagged, made clickable and added.
                try {
                    fetchPhotoWithGlide(photoThumb, photoUrl, true);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadImage: " + e.getMessage());
                }
                // The shared click listener reads this Asset back to open the full-screen view.
                photoThumb.setTag(asset);
                photoThumb.setOnClickListener(getOnPhotoClickListener());
                gridLayout.addView(photoThumb);
                numberItemsStillNeeded--;
            }
        }

        if (showAllLayout){
            View showAllButtonContainer = inflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);
            showAllButtonContainer.setOnClickListener(view -> {
                        // The gallery URI carries grid mode plus the entity's table name and oid;
                        // the full photo list travels separately as a parcelable extra under
                        // allPhotos.
                        CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://gallery");
                        uriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                        uriBuilder.appendQueryParameter("tableName", entityTableName);
                        uriBuilder.appendQueryParameter("oid", entityOid);

                        Bundle args = new Bundle();
                        // Copied into an ArrayList because putParcelableArrayList takes that type.
                        args.putParcelableArrayList("allPhotos", new ArrayList<>(photosFromOldestToNewest));
                        Intent i = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), uriBuilder.toString());
                        i.putExtras(args);
                        view.getContext().startActivity(i);
                    }
            );
            gridLayout.addView(showAllButtonContainer);
        }
    }

    /**
     * Loads one thumbnail. retry is true on the first attempt and false on the delayed second
     * attempt, so each URL is tried at most twice.
     */
    private void fetchPhotoWithGlide(final PendingImageLayout photoThumb, final String photoUrl, final boolean retry) {
        final Context context = photoThumb.getImageView().getContext();
        // Skips the load when the view's context is a finishing AppCompatActivity; other context
        // types always load.
        if (context != null && (!(context instanceof AppCompatActivity) || !((AppCompatActivity)context).isFinishing())) {
            ImageLoader.loadImage(new TintableTarget(photoThumb.getImageView(), false, R.color.cc_super_light_grey), photoUrl, new ImageLoader.Options() {
                {
                    this.centerCrop = true;
                    this.listener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (retry){
                                // Delay in milliseconds from R.integer.glide_retry_timeout, handed
                                // to the delayed main-thread runner.
                                final int retriesTimeout = context.getResources().getInteger(R.integer.glide_retry_timeout);
                                // retry once after a delay, then show the error image
                                ThreadUtil.runOnMainThreadDelayed(retriesTimeout, () -> fetchPhotoWithGlide(photoThumb, photoUrl, false));
                            } else {
                                // On the second failure the error icon is drawn through the same
                                // target.
                                target.onLoadFailed(ContextCompat.getDrawable(photoThumb.getContext(), R.drawable.icon_photo_error));
                            }
                            // Returning true tells Glide the failure is handled, so Glide does not
                            // call the target's own failure handling.
                            return true;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide deliver the drawable to the target as
                            // usual.
                            return false;
                        }
                    };
                }
            });
        }
    }

    private View.OnClickListener getOnPhotoClickListener(){
        // Created on first use and reused; a view whose tag is not an Asset is ignored on click.
        if (onPhotoClickListener == null){
            onPhotoClickListener =view -> {
                    if (view.getTag() instanceof Asset){
                       fullScreenImageLoader.show((Asset)view.getTag());
                    }
            };
        }
        return onPhotoClickListener;
    }

    @Override
    public int getItemCount() {
        // The whole photo strip is one adapter item.
        return 1;
    }
}
