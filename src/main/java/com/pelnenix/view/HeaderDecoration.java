/*
 * Shows a header view above the RecyclerView's first adapter item. getItemOffsets opens a gap
 * above position 0 that is as tall as the header, and onDraw paints the header into that gap. Both
 * call measureHeader first, so the header is sized to the list's inner width before its height is
 * used.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that shows a header view (for example an offline banner) above the first item of a
 * RecyclerView: it makes room above the first item and draws the header there, scrolling with it.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View header;

    public HeaderDecoration(@NonNull View header) {
        this.header = header;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            measureHeader(parent);
            // Only position 0 gets a top offset; every other item gets none.
            outRect.set(0, header.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The header is drawn only while the first item is laid out on screen, so it scrolls
            // away with it.
            if (parent.getChildAdapterPosition(child) == 0) {
                measureHeader(parent);
                // Example: a first item with top 120 and a header 80 tall puts the header at 40,
                // filling the offset gap.
                int top = child.getTop() - header.getMeasuredHeight();
                c.save();
                c.translate(parent.getPaddingLeft(), top);
                header.draw(c);
                c.restore();
                break;
            }
        }
    }

    private void measureHeader(RecyclerView parent) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Skips measuring again when the width is unchanged and nothing requested a layout; a zero
        // width always forces a new measure.
        if (header.getMeasuredWidth() == width && !header.isLayoutRequested() && width > 0) {
            return;
        }
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A positive layout height is used exactly; otherwise the header is measured at its
        // natural height.
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because the canvas translation in onDraw positions it.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
