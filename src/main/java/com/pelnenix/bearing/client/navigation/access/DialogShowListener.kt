package com.pelnenix.bearing.client.navigation.access

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Sets up the positive button's click listener inside the show callback.
 */
 class DialogShowListener(
        val owner :CheckEventAccessDialog,
        private val alertDialog: AlertDialog
) : DialogInterface.OnShowListener {
    /**
     * The button is fetched here because getButton returns null before the dialog is shown.
     * Replacing its listener stops the dialog closing on every click.
     */
    override fun onShow(di: DialogInterface) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ConfirmClickListener(this))
    }
}
