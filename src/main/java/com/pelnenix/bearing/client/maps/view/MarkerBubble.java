/*
 * Draws the marker popup's frame: a gradient body outlined in black, and below it a downward
 * triangle (the carrot) whose tip stops vOffset pixels above the bottom, leaving room for the map
 * marker. onMeasure grows an UNSPECIFIED height by the carrot and the offset. onSizeChanged then
 * rebuilds the body rectangle and the carrot path from the new size, and onDraw paints them, so
 * the geometry is current only after a size change.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.pelnenix.bearing.R;

import java.util.Objects;

public class MarkerBubble extends View {
    Paint carrotFill, bodyFill, bodyStroke;
    Path carrotPath;
    /**
     * Both carrot sizes are 30dp converted to pixels, for example 60px at a display density of 2.
     */
    final float carrotWidthInterpolated = TypedValue.applyDimension(TypedValue.
            COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    final float carrotHeightInterpolated = TypedValue.applyDimension(TypedValue.
            COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    RectF bubbleBody;
    int vOffset;
    GradientDrawable gradient;


    public MarkerBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        // vOffset starts at the intrinsic height of the default marker drawable. requireNonNull
        // throws if that drawable cannot be loaded.
        vOffset = Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_default, null)).getIntrinsicHeight();
        init();
    }

    public MarkerBubble(Context context) {
        super(context);
        vOffset = Objects.requireNonNull(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_default, null)).getIntrinsicHeight();
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        //Establish drawing dimensions.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The gradient bounds use the spec height before it is extended, so the gradient covers
        // only the body, not the carrot area.
        gradient.setBounds(0,0,width, height);

        // With a height of 142, a 60px carrot and a vOffset of 50, the measured height becomes
        // 252. Under EXACTLY or AT_MOST the spec size is used unchanged.
        if( mode == MeasureSpec.UNSPECIFIED){
            // Leave room below the body for the carrot and the marker.
            height = (int) (height + carrotHeightInterpolated);
            height = height + vOffset;
        }
        setMeasuredDimension(width, height);

    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        updatePath();
    }
    /**
     * Paints in layers: gradient, body outline, then the carrot filled with bodyFill and outlined.
     * bodyFill is a default Paint, so it fills in opaque black.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //Draw the background gradient.
        gradient.draw(canvas);

        //Draw the outline
        canvas.drawRoundRect(bubbleBody, 0, 0, bodyStroke);
        //Draw the carrot's fill
        canvas.drawPath(carrotPath, bodyFill);
        //Draw the carrot's outline.
        canvas.drawPath(carrotPath, bodyStroke);

    }

    protected void init(){
        // BOTTOM_TOP places the start color at the bottom and the end color at the top.
        gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ResourcesCompat.getColor(getResources(),R.color.map_popup_gradient_start, null),
                ResourcesCompat.getColor(getResources(),R.color.map_popup_gradient_end, null)});
        bodyFill = new Paint();

        carrotFill = new Paint();
        carrotFill.setStyle(Paint.Style.FILL);
        carrotFill.setColor(Color.BLACK);

        bodyStroke = new Paint();
        bodyStroke.setStyle(Paint.Style.STROKE);
        bodyStroke.setColor(Color.BLACK);

    }

    void updatePath(){
        updateRectangle();
        updateCarrot();
    }

    void updateRectangle(){

        float left, right, top, bottom;
        left = getLeft();
        right = left + getMeasuredWidth();
        top = getTop();
        // Subtracting the carrot and the offset brings the bottom back to the text height: 252 -
        // 60 - 50 = 142 in the example above. The rectangle uses the view's position in its
        // parent, which is 0,0 inside MapMarkerView.
        bottom = top + getMeasuredHeight() - carrotHeightInterpolated - vOffset;

        bubbleBody = new RectF(left, top, right, bottom);
    }

    void updateCarrot(){

        // For a width of 888, midX is 444, so the triangle runs from (414, 142) to (474, 142) with
        // its tip at (444, 202).
        float midX = (getWidth() >> 1);

        float left, top, bottom;
        left = midX - (carrotWidthInterpolated / 2 );
        top = getHeight() - carrotHeightInterpolated - vOffset;
        bottom = getHeight() - vOffset;

        carrotPath = new Path();
        carrotPath.moveTo(left, top);
        carrotPath.lineTo(left + carrotWidthInterpolated, top);
        carrotPath.lineTo(left + (carrotWidthInterpolated / 2), bottom);
        carrotPath.lineTo(left, top);
    }

    public void setVOffset(int offset){
        // Only a redraw is scheduled here; the measured height and the paths pick up the new
        // offset at the next measure and size change.
        vOffset = offset;
        invalidate();
    }

}
