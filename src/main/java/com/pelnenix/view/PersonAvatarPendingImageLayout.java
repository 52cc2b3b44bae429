/*
 * Adds an initials label to the image-and-spinner frame, used when a person has no photo. The
 * label is resolved the same way as the image and spinner: the first TextView child, or else a new
 * one that is added and cached.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A person's avatar: the photo (with a loading spinner) or, without a photo, the person's initials.
 * The initials are the layout's first TextView child, created when missing.
 */
public class PersonAvatarPendingImageLayout extends PendingImageLayout {

    private TextView initialsTextView;

    public PersonAvatarPendingImageLayout(@NonNull Context context) {
        super(context);
    }

    public PersonAvatarPendingImageLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonAvatarPendingImageLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The parent runs first, so the image and spinner exist before the initials are resolved
        // or created.
        super.onFinishInflate();
        getInitialsTextView();
    }

    @NonNull
    public TextView getInitialsTextView() {
        if (initialsTextView == null) {
            initialsTextView = findChild(TextView.class);
            if (initialsTextView == null) {
                // A created label is added last, which draws it above the image; it is centred,
                // bold, 18sp and hidden until the owner shows it.
                initialsTextView = new TextView(getContext());
                initialsTextView.setGravity(Gravity.CENTER);
                initialsTextView.setTypeface(Typeface.DEFAULT_BOLD);
                initialsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                initialsTextView.setVisibility(GONE);
                addView(initialsTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        return initialsTextView;
    }
}
