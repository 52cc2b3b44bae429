@file:JvmName("ElevationUtility")

package com.pelnenix.bearing.client.util

import android.app.Activity

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity

import com.pelnenix.bearing.R

/**
 * sets elevation for the activity's toolbar if the [AppCompatActivity] has a support ActionBar
 * @param activity the current activity
 * @param addElevation boolean flag specifying if elevation should be added or removed
 */

fun setToolbarElevation(@NonNull activity: Activity, addElevation: Boolean) {

    // Activities that are not AppCompatActivity, or that have no support action bar, are left
    // unchanged.
    if (activity is AppCompatActivity) {
        if (addElevation) {
            // set elevation
            activity.supportActionBar?.elevation = activity.resources.getDimension(R.dimen.app_bar_elevation)
        } else {
            //no elevation
            activity.supportActionBar?.elevation = activity.resources.getDimension(R.dimen.no_elevation)
        }
    }

}
