/*
 * Shows one dismissable banner row in a list built from data binders. The binder holds the banner
 * text and an optional callback. bindViewHolder wires the whole row to onBannerClick and the close
 * view to a dismissal that flips the dismissed flag, so getItemCount drops from 1 to 0 and the row
 * leaves the list.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A call-to-action banner row (e.g. "Polls are open"). Tapping it calls the callback's
 * onBannerClick; the close button removes the row and calls onDismiss.
 */
public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {

    private final String text;
    private final AlertBannerCallback callback;
    /**
     * Once true it is never reset, so a dismissed banner stays gone for the life of this binder.
     */
    private boolean dismissed;

    public AlertBannerDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, String text, AlertBannerCallback callback) {
        super(adapter);
        this.text = text;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_alert_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(text);
        holder.itemView.setOnClickListener(v -> {
            // callback may be null; a tap then does nothing.
            if (callback != null) {
                callback.onBannerClick();
            }
        });
        holder.dismiss.setOnClickListener(v -> {
            // The flag is set before notifying, so any recount made during the notify already sees
            // 0 rows; onDismiss runs last, after the row has been removed.
            dismissed = true;
            notifyBinderDataSetChanged();
            if (callback != null) {
                callback.onDismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dismissed ? 0 : 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final View dismiss;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.view_detail_alert_banner_text);
            dismiss = itemView.findViewById(R.id.view_detail_alert_banner_dismiss);
        }
    }
}
