/*
 * Shows a description cut to five lines with a show-more toggle when it is longer, and animates
 * between the cut height and the full height when the toggle is tapped. setExpandableData sets the
 * text and flags a relayout. The next onMeasure measures the full text and, only if it runs past
 * five lines, applies the stored collapsed state and shows the toggle. The ExpandableText holds
 * the collapsed flag, which the animation's end listener flips. findViews must have run at
 * inflation, since every other method uses its two TextViews.
 */
package com.pelnenix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    protected TextView mainTextContent;
    protected TextView showMoreIndicator;
    ExpandableText data;
    /**
     * True from the animation's start to its end; onInterceptTouchEvent returns it so children get
     * no touches while the height changes.
     */
    private boolean isAnimating;
    /**
     * Set by setExpandableData and cleared by the next visible onMeasure, so the line-count check
     * runs once per new text.
     */
    private boolean relayout = false;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        if (showMoreIndicator.getVisibility() != VISIBLE)
            return;
        // The label shows the state after the toggle: if the text is expanded now it is about to
        // collapse, so the label reads show more.
        showMoreIndicator.setText((!data.isCollapsed()) ? R.string.detail_page_show_more : R.string.detail_page_show_less);
        fireExpandCollapseAnimation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    public TextView getTextView() {
        return mainTextContent;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //if this is not a relayout call, ignore.
        //if the view is not shown, ignore.
        if (!relayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        relayout = false;
        //hide the show more button and show the full text then.
        showMoreIndicator.setVisibility(View.GONE);
        mainTextContent.setMaxLines(Integer.MAX_VALUE);
        //do a normal measure to get the line count
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // At five lines or fewer the toggle stays hidden, the text is left unlimited, and the
        // first measure stands.
        if (mainTextContent.getLineCount() <= 5) {
            return;
        }
        if (data.isCollapsed())
            mainTextContent.setMaxLines(5);
        showMoreIndicator.setText(data.isCollapsed() ? R.string.detail_page_show_more : R.string.detail_page_show_less);
        showMoreIndicator.setVisibility(View.VISIBLE);

        //do the last one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fireExpandCollapseAnimation() {
        ObjectAnimator anim;
        // Expanding targets the baseline of the last line from getLineBounds; collapsing targets
        // line index 4, the fifth line, matching the five-line limit.
        if (data.isCollapsed()) {
            int height = mainTextContent.getLineBounds(mainTextContent.getLineCount() - 1, null);
            anim = ObjectAnimator.ofInt(mainTextContent, "height", height);
            anim.setDuration(300);
        } else {
            int height = mainTextContent.getLineBounds(4, null);
            anim = ObjectAnimator.ofInt(mainTextContent, "height", height);
            anim.setDuration(300);
        }

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The flag flips only when the animation ends, and maxLines then follows it, so
                // onClick always reads the state from before the flip.
                data.setIsCollapsed(!data.isCollapsed());
                if (data.isCollapsed()) {
                    mainTextContent.setMaxLines(5);
                } else {
                    mainTextContent.setMaxLines(Integer.MAX_VALUE);
                }
                isAnimating = false;
            }
        });
        anim.start();
    }

    private void findViews() {
        mainTextContent = (TextView) findViewById(R.id.view_session_detail_description);
        showMoreIndicator = (TextView) findViewById(R.id.view_session_detail_show_more);
        showMoreIndicator.setOnClickListener(this);
    }

    /**
     * Marks a relayout so the next measure re-decides whether the five-line cut and the toggle
     * apply to this text.
     */
    public void setExpandableData(ExpandableText data) {
        relayout = true;
        NXLinkify.setDescription(data.getText(), mainTextContent, getContext());
        this.data = data;
    }
}
