// Stand-in for the vendor's UI component library (com.cvent.oss.android.uicomponents), which has
// no public artifact: an indeterminate progress spinner usable in layouts.
package com.cvent.oss.android.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MultiRingedSpinner extends ProgressBar {
    public MultiRingedSpinner(Context context) {
        this(context, null);
    }

    public MultiRingedSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public MultiRingedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
