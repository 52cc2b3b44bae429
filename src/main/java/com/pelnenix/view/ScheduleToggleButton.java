/*
 * A toggle built from a base image and a checkmark image inflated into a FrameLayout. setState
 * switches between the checked look, a tinted base with a static or animated checkmark, and the
 * unchecked look with the checkmark hidden, and sets a matching content description. The selected
 * state is kept on the base image, which isSelected reports.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;

public class ScheduleToggleButton extends FrameLayout {

    private StyledImageView base;
    private StyledImageView checkmark;

    /**
     * This constructor runs init, so base and checkmark are set before setState is called.
     * setImageResource and isSelected rely on base being set.
     */
    public ScheduleToggleButton(@NonNull Context context) {
        super(context);
        init();
    }

    public ScheduleToggleButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleToggleButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.schedule_toggle_button, this);
        // The frame itself draws nothing, so only the inflated images show.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        base = (StyledImageView) findViewById(R.id.toggle_base);
        checkmark = (StyledImageView) findViewById(R.id.toggle_checkmark);
    }

    /**
     * Shows the checkmark without animation.
     */
    public void setState(boolean checked) {
        setState(checked, false);
    }

    public void setState(boolean checked, boolean animate) {
        // If either image is missing from the inflated layout, the call changes nothing.
        if (base != null && checkmark != null) {
            // Clearing first means the unchecked state keeps no tint from an earlier checked
            // state.
            base.clearTintAndColorFilter();
            base.setSelected(checked);

            if (checked) {
                setContentDescription(getContext().getString(R.string.schedule_my_schedule_schedule_item_remove_activity));

                base.setTint(R.color.list_section_header_base);
                base.setTintTarget(R.color.schedule_remove_from_schedule_base);
                // Applies the tint values just set.
                base.refreshThemeValues();
                if (animate) {
                    // The animated drawable is started right after it is set; the cast expects it
                    // to implement Animatable.
                    checkmark.setImageResource(R.drawable.cc_animated_checkmark);
                    ((Animatable) checkmark.getDrawable()).start();
                } else {
                    checkmark.setImageResource(R.drawable.cc_checkmark);
                }
                checkmark.setVisibility(VISIBLE);

            } else {
                setContentDescription(getContext().getString(R.string.schedule_my_schedule_schedule_item_add_activity));
                checkmark.setVisibility(GONE);
            }
        }
    }

    public void setImageResource(@DrawableRes int drawableRes) {
        base.setImageResource(drawableRes);
    }

    @Override
    public boolean isSelected() {
        return base.isSelected();
    }
}
