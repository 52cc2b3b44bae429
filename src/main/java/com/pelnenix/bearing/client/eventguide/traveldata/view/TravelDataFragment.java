/*
 * Shows the user's travel entries for the selected event as a flat list of header and info rows.
 * onViewCreated starts a loader, TravelDataAsyncTaskLoader builds a TravelDataSet for the selected
 * event, and onLoadFinished turns it into rows through generateDetailedListItems and hands them to
 * the nested adapter. The adapter builds its row views in code and tells rows apart by the class
 * of each item: a TravelDataViewHeaderItem gets an icon and date row, and anything else gets a
 * title and value row. An empty result shows the empty-list message instead of rows.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataSet;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's travel data for the selected event (nx://travelData): each flight and hotel as a
 * header (icon and date) followed by its info lines.
 */
public class TravelDataFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<TravelDataSet> {

    /**
     * Created with the fragment and given to the RecyclerView in onCreateView, so the loader can
     * deliver rows to it at any time.
     */
    private final TravelDataAdapter adapter = new TravelDataAdapter();
    /**
     * Created in onViewCreated, so it is null until the view exists; onLoadFinished checks for
     * that.
     */
    private EmptyListViewHolder emptyListViewHolder;

    @Override
    protected int getContentId() {
        return R.layout.my_notes_layout;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The RecyclerView comes from RecyclerFragment's layout; the adapter is attached only when
        // that layout has one.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getRecyclerView() != null) {
            getRecyclerView().setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyListViewHolder = new EmptyListViewHolder(view);
        // The empty message stays hidden until a finished load shows there is nothing to list.
        emptyListViewHolder.hideAllElements();
        requireActivity().setTitle(R.string.profile_nav_travel);
        setLoading(true);
        // initLoader reuses a loader that already exists under this id, so after a configuration
        // change the last result is delivered again and nothing is reloaded.
        LoaderManager.getInstance(this).initLoader(R.id.cc_travel_data_loader, null, this);
    }

    @NonNull
    @Override
    public Loader<TravelDataSet> onCreateLoader(int id, @Nullable Bundle args) {
        // The event is read when the loader is created, so a loader that is reused keeps loading
        // the event that was selected at that moment.
        return new TravelDataAsyncTaskLoader(requireContext(), Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<TravelDataSet> loader, TravelDataSet data) {
        setLoading(false);
        // A null result is treated like an empty set, so the empty-state message is shown.
        List<Object> items = data != null ? data.generateDetailedListItems() : new ArrayList<>();
        adapter.setItems(items);
        if (emptyListViewHolder != null) {
            if (items.isEmpty()) {
                emptyListViewHolder.setIconDrawableRes(R.drawable.travel_icon);
                emptyListViewHolder.setTitleText(getString(R.string.travel_data_empty_title));
                emptyListViewHolder.setDescriptionText(getString(R.string.travel_data_empty_body));
            } else {
                emptyListViewHolder.hideAllElements();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<TravelDataSet> loader) {
        // Drops the rows so the adapter keeps no items from data the loader has released.
        adapter.setItems(new ArrayList<>());
    }

    /**
     * Header rows (icon and date) and info rows (title and value).
     */
    static class TravelDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types are chosen per item by getItemViewType; header rows use the icon and date
         * layout built below.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * Replaced as a whole by setItems; the list passed in is kept as it is, without a copy.
         */
        private List<Object> items = new ArrayList<>();

        void setItems(@NonNull List<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Anything that is not a header, including TravelDataViewItem, gets the title and
            // value layout.
            return items.get(position) instanceof TravelDataViewHeaderItem ? TYPE_HEADER : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // 16dp converted to pixels for the current screen; at a density of 2.0 this is 32px,
            // giving 16px vertical padding and a 64 by 64 pixel icon.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (viewType == TYPE_HEADER) {
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setBackgroundResource(R.color.list_section_header_base);
                ImageView icon = new ImageView(context);
                // The ids set here are the ones onBindViewHolder looks up with findViewById, so
                // each pair must stay in step.
                icon.setId(R.id.list_item_async_image);
                row.addView(icon, new LinearLayout.LayoutParams(padding * 2, padding * 2));
                TextView date = new TextView(context);
                date.setId(R.id.list_header_title);
                date.setPadding(padding, 0, 0, 0);
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.addView(date);
            } else {
                row.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(context);
                title.setId(R.id.list_item_title);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row.addView(title);
                TextView value = new TextView(context);
                value.setId(R.id.list_item_subtitle);
                value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.addView(value);
            }
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            Context context = holder.itemView.getContext();
            if (item instanceof TravelDataViewHeaderItem) {
                TravelDataViewHeaderItem header = (TravelDataViewHeaderItem) item;
                ((ImageView) holder.itemView.findViewById(R.id.list_item_async_image)).setImageResource(header.getIcon());
                TextView date = holder.itemView.findViewById(R.id.list_header_title);
                if (header.getDate() != null) {
                    java.text.DateFormat format = DateFormat.getLongDateFormat(context);
                    // The date is formatted in the header calendar's own time zone, so it shows
                    // the calendar day stored for the trip rather than the device's day for the
                    // same instant.
                    format.setTimeZone(header.getDate().getTimeZone());
                    date.setText(format.format(header.getDate().getTime()));
                } else {
                    // Clearing the text matters because a recycled row would otherwise keep the
                    // previous entry's date.
                    date.setText("");
                }
            } else if (item instanceof TravelDataViewItem) {
                TravelDataViewItem line = (TravelDataViewItem) item;
                ((TextView) holder.itemView.findViewById(R.id.list_item_title)).setText(line.getTitleStringRes());
                ((TextView) holder.itemView.findViewById(R.id.list_item_subtitle)).setText(line.getDisplayText(context));
            }
        }
    }
}
