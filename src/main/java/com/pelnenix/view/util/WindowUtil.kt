@file:JvmName("WindowUtilKt")

package com.pelnenix.view.util

import android.view.Window
import android.view.WindowManager

/**
 * Marks the window secure, so its content cannot be captured in screenshots or shown in the recent
 * apps list (used by screens that show personal contact details).
 */
fun preventScreenShots(window: Window?) {
    window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
}
