/*
 * A two-column row whose child views are inflated into itself in onFinishInflate, sized in
 * onMeasure and placed by hand in onLayout; measuring or laying out before inflation would hit
 * null fields. The left column spans paddingLeft plus dividerPosition and holds the icon, centred
 * horizontally, and the start and end times with optional dates, right-aligned to the divider. The
 * right column starts dividerPadding further right and stacks the name, then a circle and track
 * line only when the track text is non-empty, then the location. layoutIconAndName places the icon
 * and name and returns an Align that tells onLayout where each column starts.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class ScheduleLayoutNue extends ViewGroup {
    /**
     * Width in pixels of the left column measured from paddingLeft, and the gap added after it;
     * the one-argument constructor leaves both at 0.
     */
    private int dividerPosition;
    private int dividerPadding;
    private TextView name;
    private TextView location;
    private TextView track;

    private TextView startTime;
    private TextView startDate;
    private TextView endTime;
    private TextView endDate;

    private StyledTintableImageView icon;
    private Circle circle;

    public ScheduleLayoutNue(Context context) {
        super(context);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.element_schedule_nue_content, this);
        name = (TextView) findViewById(R.id.list_name);
        location = (TextView) findViewById(R.id.list_location);
        track = (TextView) findViewById(R.id.list_track);

        startTime = (TextView) findViewById(R.id.list_start_time);
        startDate = (TextView) findViewById(R.id.list_start_date);
        endTime = (TextView) findViewById(R.id.list_end_time);
        endDate = (TextView) findViewById(R.id.list_end_date);

        icon = (StyledTintableImageView) findViewById(R.id.list_item_async_image);
        circle = (Circle) findViewById(R.id.list_track_circle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets a provisional measured size; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        // Right-column children count this as used width, so with zero padding and margins and the
        // default 100 and 20, a 400 px row leaves them 280 px.
        int rightColumnLeftPadding = getPaddingLeft() + dividerPosition + dividerPadding;

        measureChildWithMargins(name, widthMeasureSpec, rightColumnLeftPadding, heightMeasureSpec, height);
        // Each label's height, line spacing extra and top margin are added together, the same sum
        // the layout pass uses to step down.
        height += name.getMeasuredHeight() + (int) name.getLineSpacingExtra() + ((MarginLayoutParams) name.getLayoutParams()).topMargin;

        int bottomOfIcon = 0;
        if (icon.getVisibility() != GONE) {
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);
            bottomOfIcon += ((MarginLayoutParams) icon.getLayoutParams()).topMargin + icon.getMeasuredHeight();
        }

        if (bottomOfIcon > 0) {
            // With a visible icon the right column's start becomes the lower of the icon bottom
            // and the name block, and bottomOfIcon takes that value so the left column starts
            // there too.
            height = Math.max(bottomOfIcon, height);
            bottomOfIcon = height;
        }

        // UNSPECIFIED mode, so the time and date labels are measured at their natural width rather
        // than clipped to the left column.
        int leftAligned_leftPadding = MeasureSpec.makeMeasureSpec(getPaddingLeft() + dividerPosition, MeasureSpec.UNSPECIFIED);
        // The left column starts below the icon, or at the top when there is no icon.
        int leftColumnTop = bottomOfIcon;

        measureChildWithMargins(startTime, leftAligned_leftPadding, 0, heightMeasureSpec, leftColumnTop);
        leftColumnTop += startTime.getMeasuredHeight() + (int) startTime.getLineSpacingExtra() + ((MarginLayoutParams) startTime.getLayoutParams()).topMargin;

        // A GONE date adds no height to the left column.
        if (startDate.getVisibility() != GONE) {
            measureChildWithMargins(startDate, leftAligned_leftPadding, 0, heightMeasureSpec, leftColumnTop);
            leftColumnTop += startDate.getMeasuredHeight() + (int) startDate.getLineSpacingExtra() + ((MarginLayoutParams) startDate.getLayoutParams()).topMargin;
        }

        measureChildWithMargins(endTime, leftAligned_leftPadding, 0, heightMeasureSpec, leftColumnTop);
        leftColumnTop += endTime.getMeasuredHeight() + (int) endTime.getLineSpacingExtra() + ((MarginLayoutParams) endTime.getLayoutParams()).topMargin;

        if (endDate.getVisibility() != GONE) {
            measureChildWithMargins(endDate, leftAligned_leftPadding, 0, heightMeasureSpec, leftColumnTop);
            leftColumnTop += endDate.getMeasuredHeight() + (int) endDate.getLineSpacingExtra() + ((MarginLayoutParams) endDate.getLayoutParams()).topMargin;
        }

        int bottomOfName = height;
        // Location and track start below the name or the icon, whichever is lower.
        measureChildWithMargins(location, widthMeasureSpec, rightColumnLeftPadding, heightMeasureSpec, bottomOfName);
        bottomOfName += location.getMeasuredHeight() + (int) location.getLineSpacingExtra() + ((MarginLayoutParams) location.getLayoutParams()).topMargin;
        int bottomOfRightColumn = bottomOfName;

        // Without track text, track and circle are not measured and add nothing to the height.
        if (hasTrack()) {
            measureChildWithMargins(track, widthMeasureSpec, rightColumnLeftPadding, heightMeasureSpec, bottomOfRightColumn);
            bottomOfRightColumn += track.getMeasuredHeight() + (int) track.getLineSpacingExtra() + ((MarginLayoutParams) track.getLayoutParams()).topMargin;

            // The circle is measured against the height already used but its own height is not
            // added, since it sits on the track's line.
            measureChildWithMargins(circle, widthMeasureSpec, rightColumnLeftPadding, heightMeasureSpec, bottomOfRightColumn);
        }

        // Height is the taller column plus vertical padding; for example a 90 px left column, a 70
        // px right column and 8 px padding top and bottom give 106.
        height = Math.max(leftColumnTop, bottomOfRightColumn) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Used as the right edge of the left column, so every time and date label ends at the
        // divider.
        int left = getPaddingLeft() + dividerPosition;
        int rightColumnLeftPadding = getPaddingLeft() + dividerPadding + dividerPosition;

        Align align = layoutIconAndName(r);
        // The left column starts below the name or below the icon, as layoutIconAndName decided.
        int bottomOfRightColumn = align.alignLeftToBottomOfName ? align.bottomOfName : align.bottomOfIcon;

        // Passing -1 means the returned value is the start time's bottom when the icon is not GONE
        // and stays -1 otherwise.
        bottomOfRightColumn = layoutLeftColumn(left, -1, bottomOfRightColumn);
        MarginLayoutParams circleLayoutParams = (MarginLayoutParams) circle.getLayoutParams();
        MarginLayoutParams trackLayoutParams = (MarginLayoutParams) track.getLayoutParams();
        // The right column's flow position: below the name or icon, then the track's top margin
        // and line spacing.
        int top = align.alignRightToBottomOfName ? align.bottomOfName : align.bottomOfIcon;
        top += trackLayoutParams.topMargin + (int) track.getLineSpacingExtra();

        // Align the right column to the bottom of the start time only when that leaves room for a line of name height.
        if (bottomOfRightColumn > 0 && bottomOfRightColumn < top + name.getMeasuredHeight()) {
            // -1 switches the right column to flow down from top; for example a start-time bottom
            // of 60 with top 50 and a 20 px name gives 60 < 70, so it flows.
            bottomOfRightColumn = -1;
        }

        left = rightColumnLeftPadding;
        if (hasTrack()) {
            // Half the height difference centres the circle on the track line; a 24 px track and a
            // 12 px circle give 6.
            float lineHeightCorrection = track.getMeasuredHeight() - circle.getMeasuredHeight();
            lineHeightCorrection /= 2f;

            // Bottom-aligned case: the track's bottom lines up with the start time's bottom and
            // the location goes below that line.
            if (bottomOfRightColumn > 0) {
                int track_top = Math.round(bottomOfRightColumn - track.getMeasuredHeight() + lineHeightCorrection);
                circle.layout(left, track_top, left + circle.getMeasuredWidth(), track_top + circle.getMeasuredHeight());
                // The track starts after the circle's width plus its left and right margins.
                track.layout(left + circle.getMeasuredWidth() + circleLayoutParams.leftMargin + circleLayoutParams.rightMargin, bottomOfRightColumn - track.getMeasuredHeight(), left + circle.getMeasuredWidth() + circleLayoutParams.leftMargin + circleLayoutParams.rightMargin + track.getMeasuredWidth(), bottomOfRightColumn);
                top = bottomOfRightColumn;

            } else {
                // Flowing case: the track sits at top and the location follows directly under it.
                int track_top = Math.round(top + lineHeightCorrection);
                circle.layout(left, track_top, left + circle.getMeasuredWidth(), track_top + circle.getMeasuredHeight());
                track.layout(left + circle.getMeasuredWidth() + circleLayoutParams.leftMargin + circleLayoutParams.rightMargin, top, left + circle.getMeasuredWidth() + circleLayoutParams.leftMargin + circleLayoutParams.rightMargin + track.getMeasuredWidth(), top + track.getMeasuredHeight());
                top += track.getMeasuredHeight();
            }

            location.layout(left, top, left + location.getMeasuredWidth(), top + location.getMeasuredHeight());

        } else {
            // Without a track the location alone is either bottom-aligned to the start time or
            // placed at top.
            if (bottomOfRightColumn > 0) {
                location.layout(left, bottomOfRightColumn - location.getMeasuredHeight(), left + location.getMeasuredWidth(), bottomOfRightColumn);

            } else {
                location.layout(left, top, left + location.getMeasuredWidth(), top + location.getMeasuredHeight());
            }
        }
    }

    /**
     * MarginLayoutParams is required by measureChildWithMargins and by the casts in onMeasure and
     * onLayout.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    private void initAttributes(Context context, AttributeSet set) {
        TypedArray a = context.obtainStyledAttributes(set, R.styleable.ScheduleLayoutNue);
        // Index 1 of the styleable gives dividerPosition and index 0 gives dividerPadding,
        // defaulting to 100 and 20 pixels.
        dividerPosition = a.getDimensionPixelOffset(1, 100);
        dividerPadding = a.getDimensionPixelOffset(0, 20);
        a.recycle();
    }

    /**
     * Null or empty track text counts as no track, which skips measuring and placing the track and
     * circle.
     */
    private boolean hasTrack() {
        return !TextUtils.isEmpty(track.getText());
    }

    /**
     * Returns where the name and icon end and which column should start below the name;
     * rightExtreme caps the name's right edge.
     */
    Align layoutIconAndName(int rightExtreme) {
        int top = getPaddingTop();
        Align align = new Align();
        // The icon is a square of its measured height, centred in the left column; dividerPosition
        // 100 and a 40 px icon give an offset of 30.
        int left = getPaddingLeft() + Math.round((dividerPosition - icon.getMeasuredHeight()) / 2f);
        int right = left + icon.getMeasuredHeight();
        boolean iconFirst = false;

        if (icon.getVisibility() != GONE) {
            // A taller icon goes first at the top and the name is centred on it: padding 0, a 48
            // px icon and a 20 px name put the name at 24 - 10 = 14.
            iconFirst = icon.getMeasuredHeight() > name.getMeasuredHeight();
            if (iconFirst) {
                icon.layout(left, top, right, top + icon.getMeasuredHeight());
                top += icon.getMeasuredHeight();
                align.bottomOfIcon = top;

                top = Math.round(getPaddingTop() + icon.getMeasuredHeight() / 2f) - Math.round(name.getMeasuredHeight() / 2f);
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = false;

            } else {
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = true;
            }

        } else {
            // With no icon, bottomOfIcon is just the top padding, so the left column starts at the
            // top.
            align.bottomOfIcon = top;
            align.alignRightToBottomOfName = true;
            align.alignLeftToBottomOfName = false;
        }

        // Keeps the name from starting above the top padding.
        top = Math.max(top, getPaddingTop());
        left = getPaddingLeft() + dividerPosition + dividerPadding;
        right = left + name.getMeasuredWidth();
        right = Math.min(right, rightExtreme);
        name.layout(left, top, right, top + name.getMeasuredHeight());
        top += name.getMeasuredHeight();
        align.bottomOfName = top;

        // An icon no taller than the name is placed after it, centred vertically on the name.
        if (!iconFirst && icon.getVisibility() == VISIBLE) {
            top = Math.round(getPaddingTop() + name.getMeasuredHeight() / 2f) - Math.round(icon.getMeasuredHeight() / 2f);
            left = getPaddingLeft() + Math.round((dividerPosition - icon.getMeasuredHeight()) / 2f);
            right = left + icon.getMeasuredHeight();
            icon.layout(left, top, right, top + icon.getMeasuredHeight());
            top += icon.getMeasuredHeight();
            align.bottomOfIcon = top;
        }

        // For a visible icon both columns start below whichever of name and icon ends lower; with
        // a GONE icon the earlier flags stay.
        if (align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == VISIBLE) {
            align.alignLeftToBottomOfName = true;
            align.alignRightToBottomOfName = true;

        } else if (icon.getVisibility() == VISIBLE) {
            align.alignLeftToBottomOfName = false;
            align.alignRightToBottomOfName = false;
        }

        return align;
    }

    /**
     * Right-aligns each label at right and stacks them from top, each preceded by its top margin
     * and line spacing extra.
     */
    private int layoutLeftColumn(int right, int bottomOfRightColumn, int top) {
        MarginLayoutParams params;

        int left = right - startTime.getMeasuredWidth();
        params = (MarginLayoutParams) startTime.getLayoutParams();
        int top_of_layout = top + params.topMargin + (int) startTime.getLineSpacingExtra();
        startTime.layout(left, top_of_layout, right, top_of_layout + startTime.getMeasuredHeight());
        // Only with a non-GONE icon is the start time's bottom returned for the right column to
        // align to; otherwise the argument comes back unchanged.
        if (icon.getVisibility() != GONE) {
            bottomOfRightColumn = top_of_layout + startTime.getMeasuredHeight();
            bottomOfRightColumn = Math.round(bottomOfRightColumn);

        }
        top_of_layout += startTime.getMeasuredHeight();

        // GONE dates are skipped and take no vertical space.
        if (startDate.getVisibility() != GONE) {
            left = right - startDate.getMeasuredWidth();
            params = (MarginLayoutParams) startDate.getLayoutParams();
            top_of_layout += params.topMargin + (int) startDate.getLineSpacingExtra();
            startDate.layout(left, top_of_layout, right, top_of_layout + startDate.getMeasuredHeight());
            top_of_layout += startDate.getMeasuredHeight();
        }

        left = right - endTime.getMeasuredWidth();
        params = (MarginLayoutParams) endTime.getLayoutParams();
        top_of_layout += params.topMargin + (int) endTime.getLineSpacingExtra();
        endTime.layout(left, top_of_layout, right, top_of_layout + endTime.getMeasuredHeight());
        top_of_layout += endTime.getMeasuredHeight();

        if (endDate.getVisibility() != GONE) {
            left = right - endDate.getMeasuredWidth();
            params = (MarginLayoutParams) endDate.getLayoutParams();
            top_of_layout += params.topMargin + (int) endDate.getLineSpacingExtra();
            endDate.layout(left, top_of_layout, right, top_of_layout + endDate.getMeasuredHeight());
        }

        return bottomOfRightColumn;
    }

    /**
     * Result of layoutIconAndName: the bottoms of name and icon, and for each column whether it
     * starts below the name rather than the icon.
     */
    private class Align {
        int bottomOfName;
        int bottomOfIcon;
        boolean alignLeftToBottomOfName;
        boolean alignRightToBottomOfName;
    }
}
