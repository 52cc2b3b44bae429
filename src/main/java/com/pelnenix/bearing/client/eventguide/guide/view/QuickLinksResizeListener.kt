/*
 * Shrinks and restores the guide's quick-link icons and titles as the app bar scrolls, and shows a
 * compact toolbar once the links have scrolled past. Each offset change launches a coroutine that
 * compares the new offset with the last offset and direction stored on the fragment and ignores
 * small reversals. It then places the offset below, inside or past the shrink zone. The fragment
 * fields appbarLastOffset, appBarLastScrolledDown and appBarExpanded carry this state between
 * calls.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.viewModelScope

import com.pelnenix.bearing.R
import com.pelnenix.view.StyledTintableImageView
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt

internal class QuickLinksResizeListener(
    private val fragment: GuideFragment,
    private val appBarContentLayout: LinearLayout?,
    private val quickLinksLayout: LinearLayout?,
    private val quickLinksToolbar: Toolbar?,
    private val quickLinksSpecs: GuideFragment.QuickLinksSpecs,
    private val param: ViewGroup.MarginLayoutParams?,
    private val collapsingQuickLinks: List<LinearLayout>?
) : AppBarLayout.OnOffsetChangedListener {

    /**
     * @param layout         The AppBarLayout instance
     * @param verticalOffset Range of [-appBarLayout.totalScrollRange,0]
     */
    override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
        // viewModelScope runs on the main dispatcher, so the view changes below happen on the UI
        // thread and are tied to the view model's lifetime.
        fragment.viewModel.viewModelScope.launch(CoroutineName("QuickLinksResize")) {
            appBarContentLayout?.apply {
                // Offsets are negated so that positive numbers mean distance scrolled, and an
                // unchanged offset does nothing.
                if (((-verticalOffset) != fragment.appbarLastOffset)) {
                    val currentVerticalOffset = -verticalOffset
                    val currentScrollDown = fragment.appbarLastOffset < currentVerticalOffset
                    // Ignore small offset changes that reverse the scroll direction
                    if (
                        (fragment.appBarLastScrolledDown && !currentScrollDown) ||
                        (!fragment.appBarLastScrolledDown && currentScrollDown)
                    ) {
                        // A reversal under 15 px still records the direction and offset, so the
                        // next event measures from here, but the resizing is skipped.
                        if (abs(currentVerticalOffset - fragment.appbarLastOffset) < 15) {
                            fragment.appBarLastScrolledDown = currentScrollDown
                            fragment.appbarLastOffset = currentVerticalOffset
                            return@launch
                        }
                    }

                    // Example: content height 600, quick links 200 and toolbar 56 give an exit
                    // point of 400, an enter point of 544 and a shrink range of 144 px.
                    val collapsingQuickLinksExitViewport = height - quickLinksLayout!!.height
                    val collapsingQuickLinksEnterViewport = height - quickLinksToolbar!!.height
                    val collapsingQuickLinksTotalScroll =
                        quickLinksLayout.height - quickLinksToolbar.height

                    fragment.appBarLastScrolledDown = currentScrollDown
                    fragment.appbarLastOffset = currentVerticalOffset

                    // At or past the enter point, the compact toolbar takes over from the
                    // shrinking links.
                    if (currentVerticalOffset >= collapsingQuickLinksEnterViewport) {
                        quickLinksToolbar.visibility = View.VISIBLE
                    } else {
                        quickLinksToolbar.visibility = View.INVISIBLE
                        // Inside the zone, scrollProgress runs from 0 up to the shrink range.
                        // appBarExpanded is cleared so that a later return below the zone restores
                        // full size.
                        if (currentVerticalOffset in collapsingQuickLinksExitViewport..collapsingQuickLinksEnterViewport) {
                            fragment.appBarExpanded = false
                            val scrollProgress = currentVerticalOffset - collapsingQuickLinksExitViewport

                            // The shrink scales linearly with progress: at offset 472 in the
                            // example, progress 72 is half of 144, so a 20 px icon range removes
                            // 10 px.
                            val deltaShrinkSize = (quickLinksSpecs.iconCollapseRange * scrollProgress / collapsingQuickLinksTotalScroll.toDouble()).roundToInt()
                            val deltaFontSize = (quickLinksSpecs.textCollapseRange * scrollProgress / collapsingQuickLinksTotalScroll.toDouble()).roundToInt()

                            param?.apply {
                                width = quickLinksSpecs.iconExpandedDimension - deltaShrinkSize
                                height = quickLinksSpecs.iconExpandedDimension - deltaShrinkSize
                                // The top margin equals the progress, pushing the icon down by the
                                // pixels scrolled into the zone.
                                topMargin = scrollProgress
                            }

                            // Every icon gets the same params object, so all icons share one size
                            // and margin.
                            collapsingQuickLinks?.forEach {
                                it.findViewById<StyledTintableImageView?>(R.id.quick_link_icon)?.apply {
                                    this.layoutParams = param
                                }
                                // Sizes are applied in raw pixels, matching the pixel dimensions
                                // held in the specs.
                                it.findViewById<TextView?>(R.id.quick_link_title)?.setTextSize(
                                    COMPLEX_UNIT_PX, quickLinksSpecs.textExpandedDimension - deltaFontSize.toFloat()
                                )
                            }
                        } else if (!fragment.appBarExpanded) {
                            fragment.appBarExpanded = true

                            param?.apply {
                                width = quickLinksSpecs.iconExpandedDimension
                                height = quickLinksSpecs.iconExpandedDimension
                                topMargin = 0
                            }

                            collapsingQuickLinks?.forEach {
                                it.findViewById<StyledTintableImageView?>(R.id.quick_link_icon)?.apply {
                                    this.layoutParams = param
                                }
                                it.findViewById<TextView?>(R.id.quick_link_title)?.setTextSize(
                                    COMPLEX_UNIT_PX, quickLinksSpecs.textExpandedDimension
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
