/*
 * Shows up to three social link views for one Attendee in a single row. bindViewHolder runs
 * bindLink for each network. bindLink hides a view whose url is empty and otherwise shows it with
 * a click listener. openUrl turns the url into an intent through IntentBuilder and starts it,
 * logging instead of throwing when no intent is built or no activity can handle it.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

/**
 * The row of social network links (LinkedIn, Facebook, Twitter) of an attendee profile; only the
 * networks the attendee gave a link for are shown, each opening its link.
 */
public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    private static final String TAG = SocialNetworkDataBinder.class.getSimpleName();

    private final Attendee attendee;

    public SocialNetworkDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, @NonNull Attendee attendee) {
        super(adapter);
        this.attendee = attendee;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_social_networks, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        bindLink(holder.linkedin, attendee.getLinkedinUrl());
        bindLink(holder.facebook, attendee.getFacebookUrl());
        bindLink(holder.twitter, attendee.getTwitterUrl());
    }

    private void bindLink(TextView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
            // The listener is cleared as well as hidden, so a recycled holder cannot keep a
            // previous attendee's link.
            view.setOnClickListener(null);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The url is captured at bind time, and the view's own context is taken at tap time rather
        // than held by the binder.
        view.setOnClickListener(v -> openUrl(v.getContext(), url));
    }

    private void openUrl(Context context, String url) {
        try {
            Intent intent = new IntentBuilder().buildIntentFromUrl(context, url);
            // A null intent is ignored without logging; only the two exceptions below are logged.
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "openUrl: no intent for " + url);
        } catch (android.content.ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openUrl: nothing can open " + url);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * The three ids must exist in view_detail_social_networks; a missing one leaves a null field,
     * and bindLink then fails on it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView linkedin;
        final TextView facebook;
        final TextView twitter;

        ViewHolder(View itemView) {
            super(itemView);
            linkedin = itemView.findViewById(R.id.view_detail_social_linkedin);
            facebook = itemView.findViewById(R.id.view_detail_social_facebook);
            twitter = itemView.findViewById(R.id.view_detail_social_twitter);
        }
    }
}
