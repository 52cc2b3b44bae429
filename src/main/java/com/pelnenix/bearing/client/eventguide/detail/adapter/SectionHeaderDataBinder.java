/*
 * Binds a section heading row whose title can change after creation. setText only stores the new
 * title, which takes effect at the next bind. At that bind a null or empty title hides the row and
 * shrinks its height to 0, while getItemCount still reports 1, so list positions stay stable. An
 * optional view id is stamped onto the row.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A section title row of a detail list. An empty title hides the row (it keeps its place so the
 * title can be set later).
 */
public class SectionHeaderDataBinder extends RecyclerViewDataBinder<SectionHeaderDataBinder.ViewHolder> {

    private String text;
    @IdRes
    private final int titleId;

    public SectionHeaderDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, String text) {
        // View.NO_ID leaves the row without a findable id.
        this(adapter, text, View.NO_ID);
    }

    public SectionHeaderDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, String text, @IdRes int titleId) {
        super(adapter);
        this.text = text;
        this.titleId = titleId;
    }

    public void setText(String text) {
        // Only stores the value; the row keeps showing the old title until it is rebound.
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_section_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        boolean empty = TextUtils.isEmpty(text);
        holder.title.setText(text);
        holder.title.setContentDescription(text);
        // a given id lets the row be found (e.g. to scroll to a section)
        holder.itemView.setId(titleId);
        // Visibility and height are both set so that a hidden header takes no space; WRAP_CONTENT
        // restores the height when a later bind brings a non-empty title back.
        holder.itemView.setVisibility(empty ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            params.height = empty ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.view_detail_section_header_title);
        }
    }
}
