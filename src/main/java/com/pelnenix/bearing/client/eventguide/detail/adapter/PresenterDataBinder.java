/*
 * Binds one row per presenter, showing an avatar photo or initials, a name, title and company, and
 * a role, with a divider between rows. Each row's tag holds the presenter's person oid. One shared
 * click listener reads that oid to open the person's detail screen through an nx URL. The list is
 * kept by reference as passed in, and the row count follows its size.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.ActivityNotFoundException;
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
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

import java.util.List;

public class PresenterDataBinder extends RecyclerViewDataBinder<PresenterDataBinder.ViewHolder> {
    private static final String TAG = PresenterDataBinder.class.getSimpleName();
    @NonNull
    private List<Presenter> list;

    public PresenterDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull List<Presenter> list) {
        super(adapter);
        this.list = list;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView name, title, type;
        PersonAvatarPendingImageLayout avatarLayout;
        View divider;
        public ViewHolder(View itemView) {
            super(itemView);
            avatarLayout = itemView.findViewById(R.id.view_session_detail_presenter_avatar_container);
            name = itemView.findViewById(R.id.view_session_detail_presenter_name);
            title = itemView.findViewById(R.id.view_session_detail_presenter_title);
            type = itemView.findViewById(R.id.view_session_detail_presenter_type);
            divider = itemView.findViewById(R.id.view_session_detail_presenter_divider);
        }
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View newView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.view_session_detail_row_presenters, parent, false);
        return  new ViewHolder(newView);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Presenter presenter = list.get(position);
        // The click listener turns this oid tag into the people detail URL, so it is set again on
        // every bind of a recycled row.
        holder.itemView.setTag(presenter.getPersonOid());

        // Hide the divider after the last row.
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);


        String imageUrl = presenter.getAvatarUrl();
        // All three avatar parts get a visibility in both branches, since a recycled holder may
        // still show the other state.
        if (!TextUtils.isEmpty(imageUrl)){
            // show loading photo placeholder and progress bar
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);

            // load the photo
            ImageLoader.loadImage(new TintableTarget(holder.avatarLayout.getImageView(), false, R.color.cc_super_light_grey), imageUrl, new ImageLoader.Options(){{ crossFade = true;}});
        } else {
            // load the initials
            holder.avatarLayout.getInitialsTextView().setText(presenter.getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        }

        // With an empty display name the text is left untouched, so it keeps whatever the view
        // held before.
        if (!TextUtils.isEmpty(presenter.getDisplayName())){
            holder.name.setText(presenter.getDisplayName());
        }

        String titleAndCompany = presenter.getTitleAndCompany();
        // An empty title is hidden rather than blanked, and the else branch shows it again for
        // recycled rows.
        if (TextUtils.isEmpty(titleAndCompany)){
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(titleAndCompany);
            holder.title.setVisibility(View.VISIBLE);
        }

        // A presenter without a role gets the default role string.
        if (!TextUtils.isEmpty(presenter.getRole())){
            holder.type.setText(presenter.getRole());
        } else {
            holder.type.setText(holder.type.getContext().getString(R.string.session_detail_presenter_role_default));
        }

        // Every row gets the same listener instance.
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener clickListener;
    private View.OnClickListener getOnClickListener(){
        // Created on the first bind and reused for all rows.
        if (clickListener == null){
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the person oid String set in bindViewHolder.
                    String nxUrl = NavigatorUrl.detailUrlWithTableNameAndOid("people", (String)view.getTag());
                    IntentBuilder builder = new IntentBuilder();
                    // If no activity handles the URL, the failure is logged and the tap does
                    // nothing.
                    try {
                        view.getContext().startActivity(builder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl));
                    } catch (ActivityNotFoundException e){
                        CCLogger.error(TAG, "getOnClickListener", "Failed to start activity from url " + nxUrl, e);
                    }
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per presenter.
        return list.size();
    }
}
