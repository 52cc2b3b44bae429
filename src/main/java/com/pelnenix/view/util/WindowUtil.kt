/*
 * Exposes a top-level function, callable from Java through WindowUtilKt, that sets FLAG_SECURE on
 * a window unless a stored preference for the build's environment name turns it off.
 */
@file:JvmName("WindowUtilKt")

package com.pelnenix.view.util

import android.view.Window
import android.view.WindowManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.helper.PreferencesHelper

/**
 * Marks the window secure, so its content cannot be captured in screenshots or shown in the recent
 * apps list (used by screens that show personal contact details), unless the diagnostic tools have
 * enabled screenshots on secure windows for the build's environment.
 */
fun preventScreenShots(window: Window?) {
    val environment = ApplicationDelegate.getContext().getString(R.string.cc_environment)
    if (PreferencesHelper.getIsScreenshotEnabledOnSecureWindow(environment)) return
    // A null window makes this a no-op; mask and value are both FLAG_SECURE, so only that bit is
    // set and the window's other flags stay as they were.
    window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
}
