/*
 * Shows a flat list of Calendar month headers and LightWeightEvent items, in the order the events
 * loader delivers them, as a RecyclerView. An extra spinner row follows the data while more pages
 * can load. Each view type is the layout id used to inflate it. The set of downloaded oids decides
 * whether an event row shows a download or an open button and whether it can be swiped to delete.
 * Removing an event keeps the headers consistent and also removes a header left with no events
 * under it.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {
  /**
   * Calendar entries render as headers and every other entry is cast to LightWeightEvent.
   * removeAnEvent edits this same list in place.
   */
  private List<Object> data;
  /**
   * While true, getItemCount adds one spinner row after the data.
   */
  private boolean hasMore;
  /**
   * Handed to each ItemViewHolder when it is created, so set it before holders are made; later
   * changes do not reach existing holders.
   */
  private IEventAction eventActionListener;
  private Set<String> downloadedEventOids;

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view type is the layout id of the view holder
    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    final ViewHolder holder;
    // The default branch covers the spinner layout with a plain ViewHolder, which onBindViewHolder
    // leaves unbound.
    switch (viewType) {
      case R.layout.events_list_item:
        holder = new ItemViewHolder(view, eventActionListener);
        break;
      case R.layout.events_list_header:
        holder = new HeaderViewHolder(view);
        break;
      default:
        holder = new ViewHolder(view);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    if (holder instanceof HeaderViewHolder) {
      // The pattern is chosen per locale from a month-and-year skeleton, and a formatter is built
      // on each header bind.
      final SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy"), Locale.getDefault());
      Calendar headerCalendar = (Calendar) data.get(position);
      ((HeaderViewHolder) holder).title.setText(sdf.format(headerCalendar.getTime()));
    } else if (holder instanceof BindableView) {
      BindableView bindHolder = ((BindableView) holder);
      LightWeightEvent item = (LightWeightEvent) data.get(position);
      // No divider before a header, nor after the last item when there is no more to load
      boolean shouldShowDivider = getItemViewType(position + 1) != R.layout.events_list_header
          && (hasMore || position + 1 != getItemCount());

      // A null oid set binds every event as not downloaded.
      bindHolder.bindView(item, downloadedEventOids != null && downloadedEventOids.contains(item.getOid()), shouldShowDivider);
    }
  }

  @Override
  public int getItemCount() {
    int count = data != null ? data.size() : 0;
    if (hasMore) {
      // Extra row for the loading spinner
      count ++;
    }
    return count;
  }

  @Override
  public int getItemViewType(int position) {
    // Any position outside the data, including -1 and data.size(), reports the spinner type.
    // removeAnEvent and the divider check use this to probe neighbours safely.
    if (data == null || position > data.size() - 1 || position < 0) {
      return R.layout.sw_load_more_spinner;
    } else if (data.get(position) instanceof Calendar) {
      return R.layout.events_list_header;
    } else {
      return R.layout.events_list_item;
    }
  }

  public void setHasMore(boolean hasMore) {
    boolean hadMore = this.hasMore;
    this.hasMore = hasMore;
    // The loading spinner row after the data comes or goes, and the last row's divider with it
    int spinnerPosition = data != null ? data.size() : 0;
    // Notifies only when the flag flips, so repeated calls with the same value cause no animation.
    if (hasMore != hadMore) {
      if (hasMore) {
        notifyItemInserted(spinnerPosition);
      } else {
        notifyItemRemoved(spinnerPosition);
      }
      if (spinnerPosition > 0) {
        // Rebinds the last data row so its divider reflects the new hasMore value.
        notifyItemChanged(spinnerPosition - 1);
      }
    }
  }

  public boolean hasMore() {
    return hasMore;
  }

  /*
   * Set data so this adapter can bind it
   */
  public void swapData(List<Object> data) {
    this.data = data;
    // A full refresh, because the new list may differ from the old one in any way.
    notifyDataSetChanged();
  }

  public void swapDownloadedEvent(Set<String> downloadedEventOids) {
    this.downloadedEventOids = downloadedEventOids;
    notifyDataSetChanged();
  }

  public void setEventActionListener(IEventAction eventActionListener) {
    this.eventActionListener = eventActionListener;
  }

  /**
   * Example: [H1, E1, H2, E2, E3]. Removing E1 at 1: the neighbours are a header and another
   * header, so H1 goes too and the range (0, 2) is reported. Removing E2 at 3: E3 follows, so only
   * E2 goes. Both neighbour checks run before anything is removed.
   */
  public void removeAnEvent(@NonNull LightWeightEvent event) {
    int position = getItemPosition(event);
    if (position == -1) {
      return;
    }
    int previousPosition = position - 1;
    int notifyRemoveCount = 1;

    // The header goes too when the event is the only item under it
    boolean shouldRemoveHeader = getItemViewType(previousPosition) != R.layout.events_list_item &&
        getItemViewType(position + 1) != R.layout.events_list_item;

    data.remove(position);
    // previousPosition may be -1, which reports the spinner type, so its bound is checked before
    // the header test.
    if (shouldRemoveHeader && previousPosition >= 0
        && getItemViewType(previousPosition) == R.layout.events_list_header) {
      data.remove(previousPosition);
      notifyRemoveCount = 2;
      position = previousPosition;
    }
    notifyItemRangeRemoved(position, notifyRemoveCount);
  }

  /**
   * Get the adapter position of the event which contains in dataset
   * @param event the event which we want to get position for
   * @return position if has, -1 if the event it not exist in dataset
   */
  private int getItemPosition(LightWeightEvent event) {
    if (data == null) {
      return -1;
    }
    for (int i = 0; i < data.size(); i++) {
      Object o = data.get(i);
      // Events match by oid, so a different LightWeightEvent instance for the same event is found.
      if (o instanceof LightWeightEvent && ((LightWeightEvent) o).getOid().equals(event.getOid())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Implemented by holders that can display one event with its downloaded state and divider flag.
   */
  private interface BindableView {
    void bindView(@NonNull LightWeightEvent event, boolean isDownloaded, boolean needShowDivider);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }

  // This is the view holder for the month header
  public static class HeaderViewHolder extends ViewHolder {
    TextView title;
    public HeaderViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.list_header_title);
    }
  }

  // This is the view holder for the event item
  public static class ItemViewHolder extends ViewHolder implements Extension, ISwipable, BindableView {
    View actionDelete;
    ImageView eventIcon;
    TextView eventName;
    TextView eventLocality;
    TextView eventTime;
    View contentView;
    StyledImageView downloadButton;
    TextView openButton;
    View divider;

    IEventAction eventActionListener;

    private boolean isDownloaded;
    private LightWeightEvent item;

    public ItemViewHolder(View itemView, IEventAction eventActionListener) {
      super(itemView);
      contentView = itemView.findViewById(R.id.content_view);
      contentView.setClickable(true);
      actionDelete = itemView.findViewById(R.id.action_delete);

      eventIcon = itemView.findViewById(R.id.event_icon);
      eventName = itemView.findViewById(R.id.event_name);
      eventLocality = itemView.findViewById(R.id.event_locality);
      eventTime = itemView.findViewById(R.id.event_time);
      divider = itemView.findViewById(R.id.divider);

      downloadButton = itemView.findViewById(R.id.event_action_download);
      openButton = itemView.findViewById(R.id.event_action_open);

      this.eventActionListener = eventActionListener;

      // A delete click acts only when the bound event is downloaded, matching isSwipable.
      actionDelete.setOnClickListener(v -> {
        if (isDownloaded) {
          eventActionListener.deleteEvent(item);
        }
      });

      // The lambda reads item and isDownloaded when clicked, so it always uses the values from the
      // latest bindView.
      contentView.setOnClickListener(v -> eventActionListener.openEvent(item, isDownloaded));
    }

    @Override
    public void bindView(@NonNull LightWeightEvent item, boolean isDownloaded, boolean needToShowDivider) {
      Context context = itemView.getContext();

      eventLocality.setText(item.getLocality());

      eventTime.setText(
          DateUtility.formatDateRange(context, item.getStartDate().getTimeInMillis(),
              item.getEndDate().getTimeInMillis(), null));

      if (item.getIsPreview()) {
        String previewPrefix = context.getString(R.string.spaces_event_name_preview_prefix);
        String nameWithPrefix = previewPrefix + " " + item.getName();
        SpannableString prefixed = new SpannableString(nameWithPrefix);
        // Only the preview prefix is bold; the event name after the space keeps the normal style.
        prefixed.setSpan(new StyleSpan(Typeface.BOLD), 0, previewPrefix.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        eventName.setText(prefixed);
      } else {
        eventName.setText(item.getName());
      }
      // The double-brace anonymous Options subclass sets fitCenter in its initializer.
      ImageLoader.loadImage(eventIcon, item.getIconUrl(), new ImageLoader.Options() {{
        fitCenter = true;
      }});

      if (isDownloaded) {
        downloadButton.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        // Custom apps tint the open button with the app button colour, and the download button is
        // tinted the same way below.
        if (ApplicationDelegate.isCustomApp()) {
          openButton.setTextColor(context.getResources().getColor(R.color.app_button_color, null));
        }
      } else {
        downloadButton.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);

        if (ApplicationDelegate.isCustomApp()) {
          downloadButton.setTint(R.color.app_button_color);
          downloadButton.refreshThemeValues();
        }
      }
      if (needToShowDivider) {
        divider.setVisibility(View.VISIBLE);
      } else {
        divider.setVisibility(View.GONE);
      }

      // Stored last, for the click handlers and isSwipable to read.
      this.isDownloaded = isDownloaded;
      this.item = item;
    }

    @Override
    public boolean isSwipable() {
      // Only downloaded events can be swiped to reveal the delete action.
      return this.isDownloaded;
    }

    @Override
    public View getContentView() {
      return contentView;
    }

    @Override
    public float getActionWidth() {
      // The view's measured width, which is 0 until the action view has been laid out.
      return actionDelete.getWidth();
    }
  }
}
