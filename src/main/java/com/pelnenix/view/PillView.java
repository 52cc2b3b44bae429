/*
 * Shows a small status pill made of an optional icon and a text label, driven by a PillState
 * value. PillState is a chainable builder of resource ids in which zero means absent. setPillState
 * reads it to hide the whole pill, hide only the icon, or tint the icon.
 * newInstanceWithSessionCapacity maps a capacity code to a ready-made state. The child views are
 * looked up in onFinishInflate, so setPillState needs an inflated layout.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.DrawableTintingUtil;

public class PillView extends LinearLayout {

    private ImageView pillIcon;
    private TextView pillText;

    /**
     * Last state passed to setPillState, returned as is by getPillState.
     */
    private PillState pillState;

    public PillView(Context context) {
        super(context);
    }

    public PillView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PillView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pillIcon = (ImageView) findViewById(R.id.pill_icon);
        pillText = (TextView) findViewById(R.id.pill_text);
    }

    /**
     * pillState must not be null, since its fields are read directly.
     */
    public void setPillState(PillState pillState) {
        this.pillState = pillState;

        // A zero text id hides the pill and skips every other field, so an icon or background on
        // its own never shows.
        if (pillState.pillTextId == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            setBackgroundResource(pillState.pillBackgroundId);
            pillText.setText(pillState.pillTextId);
            pillText.setTextColor(ContextCompat.getColor(getContext(), pillState.pillTextColorId));

            if (pillState.pillIconId == 0) {
                pillIcon.setVisibility(GONE);
            } else {
                pillIcon.setImageResource(pillState.pillIconId);
                pillIcon.setVisibility(VISIBLE);
                // Clears any filter left by an earlier state, so a state without tint shows the
                // icon untinted.
                pillIcon.clearColorFilter();

                if (pillState.pillIconTint != 0) {
                    // With a target color, a ColorMatrixColorFilter built by
                    // DrawableTintingUtil.generateColorMatrix from the target and tint colors is
                    // applied. Otherwise setColorFilter applies the tint color alone, which
                    // Android does in SRC_ATOP mode.
                    if (pillState.pillIconTintTarget != 0) {
                        int targetColor = getContext().getResources().getColor(pillState.pillIconTintTarget);
                        int replacementColor = getContext().getResources().getColor(pillState.pillIconTint);
                        pillIcon.setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(targetColor, replacementColor)));
                    } else {
                        pillIcon.setColorFilter(getContext().getResources().getColor(pillState.pillIconTint));
                    }
                }
            }
        }
    }

    public PillState getPillState() {
        return pillState;
    }

    /**
     * Defaults to no text and no icon, so a fresh state hides the pill, with a grey text color and
     * the appointment status background ready for when a text id is added. Every setter returns
     * this for chaining.
     */
    public static class PillState {
        private int pillTextId;
        private int pillBackgroundId;
        private int pillTextColorId;

        private int pillIconId;
        private int pillIconTint;
        private int pillIconTintTarget;

        public PillState() {
            pillTextId = 0;
            pillBackgroundId = R.drawable.bkg_appointment_status_pill;
            pillTextColorId = R.color.cc_medium_dark_grey;

            pillIconId = 0;
            pillIconTint = 0;
            pillIconTintTarget = 0;
        }

        public PillState textId(int textId) {
            this.pillTextId = textId;
            return this;
        }

        public PillState iconId(int iconId) {
            this.pillIconId = iconId;
            return this;
        }

        public PillState iconTint(int tintColor) {
            this.pillIconTint = tintColor;
            return this;
        }

        public PillState iconTintTarget(int tintTargetColor) {
            this.pillIconTintTarget = tintTargetColor;
            return this;
        }

        public PillState backgroundId(int backgroundId) {
            this.pillBackgroundId = backgroundId;
            return this;
        }

        public PillState textColorId(int colorId) {
            this.pillTextColorId = colorId;
            return this;
        }

        /**
         * Codes 2, 3 and 4 only set the text, keeping the default colors and no icon. Code 1 adds
         * the alert icon, tinted with the alert text color. Any other code, such as 0, leaves the
         * text id at 0, so setPillState hides the pill.
         */
        public static PillState newInstanceWithSessionCapacity(int session_capacity) {
            PillState pillState = new PillState();

            switch (session_capacity) {
                case 1: // full
                    pillState.textId(R.string.session_capacity_full);
                    pillState.textColorId(R.color.pill_alert_text_color);
                    pillState.iconId(R.drawable.icon_alert);
                    pillState.iconTint(R.color.pill_alert_text_color);
                    pillState.iconTintTarget(R.color.session_capacity_full_icon_tint_target);
                    break;
                case 3: // We are not on the reserve so show the "Add to reserve" pill
                    pillState.textId(R.string.session_capacity_add_to_reserve);
                    break;
                case 2: // We are registered so show the "Reserved" pill
                    pillState.textId(R.string.session_capacity_spot_reserved);
                    break;
                case 4: // The user has requested a spot, but not confirmed or rejected
                    pillState.textId(R.string.session_capacity_reservation_pending);
                    break;
                default:
                    break;
            }

            return pillState;
        }
    }
}
