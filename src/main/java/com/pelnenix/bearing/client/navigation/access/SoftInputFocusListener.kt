package com.pelnenix.bearing.client.navigation.access

import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

/**
 * Changes the soft input mode when the editing text is focused so that the soft keyboard is shown.
 */
internal class SoftInputFocusListener(
        private val dialog: AlertDialog
) : View.OnFocusChangeListener {
    override fun onFocusChange(
            view: View,
            hasFocus: Boolean
    ) {
        // Only gaining focus changes the mode; losing focus leaves it as is. A null window, as
        // before the dialog is shown, makes the call a no-op.
        if (hasFocus) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }
}
