/*
 * Ties this layout's background to the screen style. Construction hands the styled attributes and
 * a one-entry map (0 to BACKGROUND) to StyleManager and keeps the result. After inflation and on
 * each refresh, that result goes to StyleManager.loadTheme, while the themed-image accessors read
 * and write the background.
 */
package com.pelnenix.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnenix.bearing.R
import com.pelnenix.view.util.StyleConstants
import com.pelnenix.view.util.StyleManager

/**
 * This class handles the simple interaction between the screen style and the view.
 *
 * Call refreshThemeValues() when the style should be applied.
 */
class StyledConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), IThemeable {
    var styleValues: SparseArray<Int>? = null

    init {
        styleValues = StyleManager.initializeStyle(
            context,
            context.obtainStyledAttributes(attrs, R.styleable.StyledConstraintLayout),
            this,
            SparseArray<Int>().apply {
                put(0, StyleConstants.BACKGROUND)
            })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Applies the style once the layout has been inflated.
        refreshThemeValues()
    }

    override fun refreshThemeValues() {
        // Does nothing in the layout editor preview, or when initializeStyle returned null.
        if (!isInEditMode) styleValues?.let { StyleManager.loadTheme(this, it) }
    }

    override fun setThemedImage(image: Drawable?) {
        background = image
    }

    override fun getThemedImage(): Drawable? {
        return background
    }
}
