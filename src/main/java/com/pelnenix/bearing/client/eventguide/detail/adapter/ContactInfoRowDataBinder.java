/*
 * Binds a list of contact-info rows into a RecyclerView. Each row inflates one layout holding
 * three alternative sub-layouts, and bindViewHolder shows the one matching the row's type code.
 * After laying out a row, bindViewHolder stores the row as the item view's tag. The one click
 * listener attached in newViewHolder reads that tag at click time and opens an email composer, a
 * map or the dialer for types 2, 1 and 3. Link rows of type 4 instead handle taps on their own
 * text, opening it as a URL, and every tap handler also logs an analytics event.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ContactInfoRowDataBinder extends RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {

    /**
     * Rows in display order; bindViewHolder indexes it by adapter position and getItemCount
     * reports its size.
     */
    @NonNull private List<ContactInfoRow> contactInfoList;
    /**
     * Created on first use by getOnCLickListener and then shared by every item view this binder
     * inflates.
     */
    private View.OnClickListener clickListener;

    public ContactInfoRowDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull List<ContactInfoRow> contactInfoRows) {
        super(adapter);
        this.contactInfoList = contactInfoRows;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.view_detail_contact_info_row_main, viewGroup, false);
        // The listener is attached once per inflated view, before any row is bound, so it must
        // look up the current row from the tag rather than capture one.
        view.setOnClickListener(getOnCLickListener());
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        ContactInfoRow row = contactInfoList.get(position);

        // Type codes 0 to 5 each pick a layout. Any other value matches no case, so a recycled
        // holder keeps the visibility left by its previous row, though its tag is still replaced
        // below.
        switch (row.getType()) {
            case 0: // header
                setupHeaderOnlyView(row, holder, position);
                break;
            case 2: // email subitem
            case 4: // link subitem
                setupSubitemView(row, holder);
                break;
            case 1: // address
            case 3: // phone
                setupRegularItemView(row, holder, position);
                break;
            case 5: // custom field
                setupCustomFieldView(row, holder, position);
                break;

        }

        // The shared click listener reads this tag, so it is set on every bind to point at the row
        // now shown.
        holder.itemView.setTag(row);
    }

    /**
     * Handles both subitem kinds. Email rows (type 2) make the whole item clickable and show the
     * icon, so taps reach the shared listener. Link rows (type 4) disable the item and instead
     * underline the text and give it its own listener.
     */
    private void setupSubitemView(@NonNull ContactInfoRow row, @NonNull ViewHolder holder) {
        //the row type determines its clickability.
        boolean clickable = row.getType() == 2;

        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.VISIBLE);
        holder.subheaderLayout.setVisibility(View.GONE);

        holder.subitemIcon.setVisibility(clickable ? View.VISIBLE : View.GONE);

        holder.subitemText.setText(row.getDetail());

        if (clickable) {
            holder.itemView.setClickable(true);
            holder.subitemText.setBackground(null);
            holder.subitemText.setClickable(false);
        }
        else {
            holder.itemView.setClickable(false);
            holder.subitemText.setBackgroundResource(R.drawable.list_selector_schedule);
            // The span is built from the text just set, so the underline covers the whole link,
            // e.g. characters 0 to 19 of a 19-character URL.
            SpannableString content = new SpannableString(holder.subitemText.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.subitemText.setText(content);
            holder.subitemText.setClickable(true);
            // The tapped text itself is the URL. If IntentBuilder throws NullIntentException, the
            // exception is ignored and nothing starts, but the page metric is still logged.
            holder.subitemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                String theUrl = ((TextView) v).getText().toString();
                IntentBuilder intentBuilder = new IntentBuilder();
                try {
                        Intent intent = intentBuilder.buildIntentFromUrl(v.getContext(), theUrl);
                        v.getContext().startActivity(intent);
                    }
                    catch (NullIntentException e) {

                    }

                AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, theUrl);
                }
            });
        }
    }

    /**
     * Address (type 1) and phone (type 3) rows share this layout and differ only in the icon:
     * addresses hide it, phones show the phone drawable. The item is clickable so the shared
     * listener can open a map or the dialer.
     */
    private void setupRegularItemView(@NonNull ContactInfoRow row, @NonNull ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.GONE);

        // The top row gets no divider above it; every later row does.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.itemView.setClickable(true);

        holder.name.setText(row.getTitle());

        if (row.getType() == 1) {
            holder.icon.setVisibility(View.GONE);
        }
        else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.phone);
        }

        holder.detail.setText(row.getDetail());
    }

    /**
     * Header rows are not clickable. With a null or empty title, the subheader text and its
     * divider are both hidden; otherwise the divider is hidden only at position 0.
     */
    private void setupHeaderOnlyView(@NonNull ContactInfoRow row, @NonNull ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.VISIBLE);

        holder.itemView.setClickable(false);

        String title = row.getTitle();
        holder.subheader.setText(title);

        if (TextUtils.isEmpty(title)) {
            holder.subheader.setVisibility(View.GONE);
        }
        else {
            holder.subheader.setVisibility(View.VISIBLE);
            holder.subheader.setText(title);
        }

        holder.subheaderDivider.setVisibility(position == 0 || TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Custom fields reuse the regular layout but stay unclickable and never show an icon, so the
     * shared listener is not triggered for them.
     */
    private void setupCustomFieldView(@NonNull ContactInfoRow row, @NonNull ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.GONE);

        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.itemView.setClickable(false);

        holder.name.setText(row.getTitle());
        holder.icon.setVisibility(View.GONE);
        holder.detail.setText(row.getDetail());

    }

    @Override
    public int getItemCount() {
        return contactInfoList.size();
    }

    /**
     * Creates the listener once and returns the same instance afterwards. It dispatches on the
     * tagged row's type: 2 opens email, 1 a map, 3 the dialer. Headers, links, custom fields and
     * views without a ContactInfoRow tag do nothing.
     */
    private View.OnClickListener getOnCLickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof ContactInfoRow) {
                        ContactInfoRow row = (ContactInfoRow)v.getTag();
                        switch (row.getType()) {
                            case 2:
                                openEmail(v.getContext(), row.getDetail());
                                break;
                            case 1:
                                openMap(v.getContext(), row.getDetail());
                                break;
                            case 3:
                                openDialer(v.getContext(), row.getDetail());
                                break;
                        }
                    }
                }
            };
        }

        return clickListener;
    }

    /**
     * Builds a geo query with the address percent-encoded, e.g. "1 Main St" becomes
     * geo:0,0?q=1%20Main%20St. The activity starts only if one resolves, but the analytics event
     * is logged either way.
     */
    private void openMap(Context context, String address) {
        Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(address));

        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(location);

        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "geo:", "");
    }
    
    /**
     * The number is appended after tel: without encoding. As with the other openers, analytics is
     * logged even when no dialer resolves.
     */
    private void openDialer(Context context, String number) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + number));

        if (dialIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dialIntent);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "tel:", "");
    }
    
    /**
     * SENDTO with a bare mailto: URI targets apps that handle mailto:, and the address travels in
     * EXTRA_EMAIL as a one-element array rather than in the URI.
     */
    private void openEmail(Context context, String emailAddress) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }

        AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_DETAIL, "mailto:", "");
    }


    /**
     * Looks up the views of all three sub-layouts once; each bind only toggles which sub-layout is
     * visible and fills its fields.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        //Regular details view.
        View regularLayout;
        ImageView icon;
        TextView name;
        TextView detail;
        View divider;

        //Subheader view.
        View subheaderLayout;
        TextView subheader;
        View subheaderDivider;

        //Subitem view
        View subitemLayout;
        ImageView subitemIcon;
        TextView subitemText;

        public ViewHolder(View itemView) {
            super(itemView);

            regularLayout = itemView.findViewById(R.id.view_detail_contact_info_row_regular_layout);
            icon = (ImageView)itemView.findViewById(R.id.view_detail_contact_info_icon);
            name = (TextView)itemView.findViewById(R.id.view_detail_contact_info_name);
            detail = (TextView)itemView.findViewById(R.id.view_detail_contact_info_detail);
            divider = itemView.findViewById(R.id.view_detail_contact_info_divider);

            subheaderLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subheader_layout);
            subheader = (TextView)itemView.findViewById(R.id.view_detail_contact_info_subheader);
            subheaderDivider = itemView.findViewById(R.id.view_detail_contact_info_subheader_divider);

            subitemLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subitem_layout);
            subitemIcon = (ImageView)itemView.findViewById(R.id.view_detail_contact_info_subitem_icon);
            subitemText = (TextView)itemView.findViewById(R.id.view_detail_contact_info_subitem_detail);
        }


    }
}
