/*
 * Lays out a marker popup: three text views stacked vertically over a MarkerBubble that draws the
 * frame behind them. onFinishInflate looks up all four children by id, and onMeasure and onLayout
 * dereference them, so the view must come from a layout that holds each id. onMeasure sizes the
 * visible text first, then asks the bubble to fit that height, and the group takes the bubble's
 * size. onLayout stretches the bubble over the whole area and stacks the text from the top.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class MapMarkerView extends ViewGroup {
    private MarkerBubble bubble;
    private TextView subtitleTextView;
    private TextView titleTextView;
    private TextView extraTextView;

    public MapMarkerView(Context context) {
        super(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bubble = (MarkerBubble) this.findViewById(R.id.event_guide_map_marker_bubble);

        this.titleTextView = (TextView) this.findViewById(R.id.list_item_title);
        this.subtitleTextView = (TextView) this.findViewById(R.id.list_item_subtitle);
        this.extraTextView = (TextView) this.findViewById(R.id.list_item_extra_text);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        int margin = getResources().getDimensionPixelOffset(R.dimen.padding_large);
        // Despite the names, suggestedHeight comes from the width spec and suggestedWidth from the
        // height spec. With a width of 1080 and a margin of 24, the bubble may be up to 1080 - 192
        // = 888 wide and each text view up to 888 - 96 = 792.
        int suggestedHeight = View.MeasureSpec.getSize(widthMeasureSpec) - (margin * 8);
        int suggestedWidth = View.MeasureSpec.getSize(heightMeasureSpec);
        int maxViewWidth = suggestedHeight - (margin * 4);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxViewWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(suggestedWidth, View.MeasureSpec.AT_MOST);

        int measuredHeight = 0;

        View[] children = new View[] {titleTextView, subtitleTextView, extraTextView};
        // The height is one margin plus each visible view's height and a margin after it. Views of
        // 40 and 30 with a margin of 24 give 24 + 64 + 54 = 142, which is onLayout's spacing plus
        // a trailing margin.
        measuredHeight = margin;
        for (View child : children) {
            if (child != bubble && child.getVisibility() != View.GONE) {
                // Moving the view to the end of the child list draws it after the bubble, so it
                // appears on top.
                bringChildToFront(child); // TODO look into why this is needed...
                child.measure(widthSpec, heightSpec);
                measuredHeight += (child.getMeasuredHeight() + margin);
            }
        }

        //Measure the bubble
        widthSpec = View.MeasureSpec.makeMeasureSpec(suggestedHeight, View.MeasureSpec.AT_MOST);
        // UNSPECIFIED tells the bubble to add its carrot and marker offset below this text height.
        heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED);
        bubble.measure(widthSpec, heightSpec);
        setMeasuredDimension(bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        View[] children = new View[] {titleTextView, subtitleTextView, extraTextView};

        int margin = getResources().getDimensionPixelOffset(R.dimen.padding_large);

        //Layout the bubble
        bubble.layout(0, 0, r - l, b - t);

        //Layout text views.
        int x = 0 + (margin * 2);
        int y = 0;
        for (View child : children) {
            if (child != bubble && child.getVisibility() != View.GONE) {
                y += margin; //spacing between the views
                int top = y;
                y = y + child.getMeasuredHeight();
                child.layout(x, top, x + child.getMeasuredWidth(), y);
            }
        }
    }

    public void setMarkerOffset(int offset) {
      bubble.setVOffset(offset);
    }
}
