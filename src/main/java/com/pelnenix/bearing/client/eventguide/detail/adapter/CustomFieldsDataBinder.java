/*
 * Binds a list of custom-field entries, each shown as a title and a body text in the same row
 * layout. The entry's string type decides whether the title appears in the header view or the
 * subheader view.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.DetailCustomFieldModel;

import java.util.List;

public class CustomFieldsDataBinder extends RecyclerViewDataBinder<CustomFieldsDataBinder.ViewHolder> {

    /**
     * Entries in display order; bindViewHolder indexes them by position and getItemCount returns
     * their size.
     */
    private List<DetailCustomFieldModel> data;

    public CustomFieldsDataBinder(@NonNull RecyclerViewDataBindAdapter adapter, @NonNull List<DetailCustomFieldModel> detailCustomFieldData) {
        super(adapter);
        this.data = detailCustomFieldData;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.view_detail_intro_field, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int i) {
        // Titles of type additional and introductory go to the header; web, contact, bio and
        // address titles go to the subheader. Any other type matches no case, so the title is not
        // set and a recycled holder keeps its previous header visibility. A null type makes the
        // string switch throw NullPointerException.
        switch (data.get(i).getStringType()) {
            case "additional":
            case "introductory":
                holder.header.setText(data.get(i).getTitle());
                holder.subHeader.setVisibility(View.GONE);
                holder.header.setVisibility(View.VISIBLE);
                break;
            case "web":
            case "contact":
            case "bio":
            case "address":
                holder.subHeader.setText(data.get(i).getTitle());
                holder.subHeader.setVisibility(View.VISIBLE);
                holder.header.setVisibility(View.GONE);
                break;
        }
        // The body text is set for every type, including ones that match no case above.
        holder.text.setText(data.get(i).getText());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView header;
        TextView subHeader;
        TextView text;

        public ViewHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.view_detail_custom_field_header);
            subHeader = (TextView) view.findViewById(R.id.view_detail_custom_field_subheader);
            text = (TextView) view.findViewById(R.id.view_detail_custom_field_text);
        }
    }
}
