/*
 * Binds a list of document assets to the rows of a RecyclerView section. Each row shows the
 * asset's caption and a divider, and a row whose asset has both a path and an oid opens it as a
 * PDF when tapped. The list is read on every bind and every count, so positions and size stay in
 * step only while that list is not changed behind the adapter. One click listener is built lazily
 * and shared by all rows. It finds its asset through the row's tag, logs analytics, then hands the
 * asset to PdfOpenManager.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;

import java.util.List;

public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder>
{
    /**
     * The list is stored as passed in, and bindViewHolder indexes it directly by adapter position.
     */
    private List<Asset> docsList;
    /**
     * This listener is created on the first call to getOnClickListener and then reused for every
     * clickable row.
     */
    private View.OnClickListener clickListener;

    public DocsDataBinder(RecyclerViewDataBindAdapter binderAdapter, List<Asset> docsList)
    {
        super(binderAdapter);
        this.docsList = docsList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_session_detail_row_docs, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position)
    {
        Asset docsItem = docsList.get(position);
        // The divider is hidden only on the last row: with three docs, position 2 gets GONE while
        // positions 0 and 1 stay VISIBLE.
        holder.divider.setVisibility(docsList.size() - 1 == position ? View.GONE : View.VISIBLE);

        holder.title.setText(docsItem.getCaption());
        // A row is only made clickable when both path and oid are non-empty; otherwise the tag
        // and listener left by a recycled holder are cleared.
        if (!TextUtils.isEmpty(docsItem.getAssetPath()) && !TextUtils.isEmpty(docsItem.getOid()))
        {
            holder.itemView.setTag(docsItem);
            holder.itemView.setOnClickListener(getOnClickListener());
        }
        else
        {
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Because one listener serves all rows, it cannot capture an asset, so the asset travels in
     * each row's tag instead.
     */
    private View.OnClickListener getOnClickListener()
    {
        if (clickListener == null)
        {
            clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tag is the Asset set in bindViewHolder; for rows cleared there it is
                    // null, and the click is ignored.
                    Asset asset = (Asset) view.getTag();
                    if (asset != null)
                    {
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(asset.getEntityTableName(), asset.getOid(), asset);

                        // The fact is built inside a lambda, so it is created only when trackFact
                        // calls it.
                        CCAnalyticsExtentions.trackFact(() -> new CCNavigationActionFact
                                ("pdf", asset.getOid(), "detail",
                                        asset.getEntityTableName(), asset.getEntityRecordOid()));

                        PdfOpenManager pdfManager = new PdfOpenManager(view.getContext(), asset);
                        pdfManager.open();
                    }
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount()
    {
        return docsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        View divider;

        public ViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.view_session_detail_docs_row_title);
            ImageView icon = (ImageView) view.findViewById(R.id.view_session_detail_docs_row_icon);
            divider = (View) view.findViewById(R.id.view_session_detail_docs_divider);
        }
    }
}
