/*
 * Provides guide-screen helpers. One swaps a fragment into a child container by tag. One attaches
 * a hidden toolbar touch gesture that opens the debug screen. One builds today's Calendar, which a
 * stored custom time can replace.
 */
@file:JvmName("GuideHelper")

package com.pelnenix.bearing.client.eventguide.guide.util

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import java.util.Calendar
import java.util.TimeZone

fun exchangeChildFragmentByTag(
    childFragmentManager: FragmentManager,
    fragment: Fragment,
    tag: String,
    @IdRes containerViewId: Int
) {
    // If this exact instance is already registered under the tag, nothing is done and no
    // transaction is created.
    if (fragment === childFragmentManager.findFragmentByTag(tag)) {
        return
    }

    val transaction = childFragmentManager.beginTransaction()

    // replace clears whatever the container holds when a fragment is tagged; otherwise the
    // fragment is simply added.
    if (childFragmentManager.findFragmentByTag(tag) != null) {
        transaction.replace(containerViewId, fragment, tag)
    } else {
        transaction.add(containerViewId, fragment, tag)
    }
    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

    transaction.commit()
    // Runs the commit at once, so a later findFragmentByTag call in the same pass sees the new
    // fragment.
    childFragmentManager.executePendingTransactions()
}

@SuppressLint("ClickableViewAccessibility")
fun addDiagnosticTool(toolbar: Toolbar) {
    // Both presses are timed and their held durations summed. For example, a first press of 300 ms
    // stays below 500 and is kept. A second press of 4800 ms brings the total to 5100, which is
    // over 5000, so the debug screen opens. A first press over 500 ms, or any other second press,
    // starts over.
    toolbar.setOnTouchListener(object : View.OnTouchListener {
        private var tapCount = 0
        // -1 marks that no press has been recorded yet.
        private var tapStarted = -1L
        private var duration = 0L

        fun reset() {
            tapCount = 0
            tapStarted = -1L
            duration = 0L
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Down and up are consumed by returning true; any other action returns false so the
            // toolbar can handle it.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    tapStarted = System.currentTimeMillis()
                    ++tapCount
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    duration = duration.plus(System.currentTimeMillis() - tapStarted)
                    if (tapCount == 1 && duration > 500) {
                        reset()
                    } else if (tapCount == 2 && duration > 5000) {
                        reset()
                        v.context.startActivity(
                            IntentBuilder().buildBaseActivityIntentFromNxUrl(
                                v.context,
                                "nx://debug"
                            )
                        )
                    } else if (tapCount >= 2) reset()
                    return true
                }
                else -> return false
            }
        }
    })
}

/**
 * @return The Calendar object representing today with a known timeZone.
 */
fun getToday(timeZone: TimeZone): Calendar {
    val today = Calendar.getInstance(timeZone)
    // A stored value that is non-null and non-zero overrides the clock while keeping the given
    // zone; null or 0 leaves the real current time.
    val tempToday = PreferencesHelper.getUsingCustomTime(Event.getSelectedEventOid())
    if (tempToday != null && tempToday != 0L) {
        today.timeInMillis = tempToday
    }
    return today
}
