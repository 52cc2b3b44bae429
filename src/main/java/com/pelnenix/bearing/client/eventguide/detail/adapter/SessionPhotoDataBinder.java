/*
 * Extends the shared photo row with a loading flag and replaceable photos. The row starts in the
 * loading state. Callers flip setLoading and pass new photos through setPhotos, each of which
 * calls notifyBinderDataSetChanged, and bindViewHolder sets the spinner's visibility after the
 * parent's binding.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;

/**
 * The photo row of a session: planner photos plus the attendees' photos, which are fetched from
 * the server; while they load a spinner shows in the row.
 */
public class SessionPhotoDataBinder extends PhotoDataBinder<PhotoDataBinder.ViewHolder> {

    /**
     * Stays true until setLoading(false), so a new row shows the spinner first.
     */
    private boolean loading = true;

    public SessionPhotoDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull DetailPhotosModel photos,
                                  @NonNull String entityTableName, @NonNull String entityOid, @Nullable Activity activity) {
        super(adapter, photos, entityTableName, entityOid, activity);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyBinderDataSetChanged();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setPhotos(@Nullable DetailPhotosModel photos) {
        // A null model keeps the current photos but still notifies, so setPhotos(null) only
        // refreshes the row.
        if (photos != null) {
            this.photos = photos;
        }
        notifyBinderDataSetChanged();
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        super.bindViewHolder(holder, position);
        View progress = holder.itemView.findViewById(com.pelnenix.bearing.R.id.photos_progress);
        // Layouts without photos_progress are allowed; the spinner step is then skipped.
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
