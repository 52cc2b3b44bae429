/*
 * Extends EmptyRecyclerView so the empty-state view shows a schedule-specific image and message
 * picked by a mode number. setupOtherEmptyStateView caches the image and text views found inside
 * the empty view, and setEmptyViewMode stores the mode. checkIfEmpty applies the matching image
 * and text pair whenever the parent logic leaves the empty view visible.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

public class EmptyScheduleRecyclerView extends EmptyRecyclerView {

    @Nullable
    ImageView emptyImageView;

    @Nullable
    TextView emptyTextView;

    /**
     * Selects the message in checkIfEmpty: only 0 through 4 have cases, and any other value leaves
     * the image and text as they were.
     */
    private int emptyViewMode = 0;

    public EmptyScheduleRecyclerView (Context context) {
        super(context);
    }

    public EmptyScheduleRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyScheduleRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each child is cached only when the found view has the expected type. A missing id or a view
     * of the wrong type leaves the field unchanged, and checkIfEmpty then skips setting the image
     * and text.
     */
    protected void setupOtherEmptyStateView (View emptyView) {
        super.setupOtherEmptyStateView(emptyView);

        if (emptyView.findViewById(R.id.empty_text) instanceof TextView) {
            emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        }

        if (emptyView.findViewById(R.id.empty_image) instanceof ImageView)  {
            emptyImageView = (ImageView) emptyView.findViewById(R.id.empty_image);
        }
    }

    /**
     * Takes effect on the next checkIfEmpty call; nothing is redrawn here.
     */
    public void setEmptyViewMode (int mode) {
        emptyViewMode = mode;
    }

    protected void checkIfEmpty () {
        // Without an adapter the empty view is hidden rather than shown, and the parent logic is
        // skipped.
        if (getAdapter() == null && emptyView != null) {
            emptyView.setVisibility(GONE);
            return;
        }

        super.checkIfEmpty();

        if (emptyView != null && emptyView.getVisibility() == VISIBLE && emptyImageView != null && emptyTextView != null) {
            switch (emptyViewMode) {
                case 0: {
                    emptyImageView.setImageResource(R.drawable.icon_schedule_empty);
                    emptyTextView.setText(R.string.schedule_schedule_empty_set);
                    break;
                }
                case 1: {
                    emptyImageView.setImageResource(R.drawable.icon_filter_empty);
                    emptyTextView.setText(R.string.schedule_schedule_filter_no_sessions);
                    break;
                }
                case 2: {
                    emptyImageView.setImageResource(R.drawable.icon_search_empty);
                    emptyTextView.setText(R.string.schedule_search_results_empty_set);
                    break;
                }
                case 3: {
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.schedule_my_schedule_empty_set);
                    break;
                }
                // Shares mode 3's icon and differs only in the message.
                case 4: {
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.no_schedule_item_in_my_schedule_add_to_schedule_disabled);
                    break;
                }
            }
        }
    }


}
