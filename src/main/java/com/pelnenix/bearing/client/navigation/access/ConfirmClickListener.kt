/*
 * Reads the typed short code into the owner dialog and starts the event password check with it.
 */
package com.pelnenix.bearing.client.navigation.access

import android.view.View

internal class ConfirmClickListener(private val showListener: DialogShowListener) : View.OnClickListener {
    override fun onClick(view: View) {
        showListener.owner.apply{
            shortCode = eventCodeView?.text.toString()
            context?.let{
                // The owner serves as both coroutine scope and delegate.
                checkEventPassword(it, shortCode, lightWeightEvent!!, isDownloaded, this, this)
            }

        }

    }
}
