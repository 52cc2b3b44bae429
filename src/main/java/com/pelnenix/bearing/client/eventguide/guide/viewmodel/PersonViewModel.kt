package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

abstract class PersonViewModel {
    var oid = ""
    var tableName = ""
    var imageUrl = ""
    var firstName = ""
    var lastName = ""
    var displayName = ""
    var title = ""
    var organization = ""
    var description = ""

    open fun navigateToDetailPage(view: View) {
        // Both oid and tableName must be set; if either is empty, the click does nothing.
        if (oid.isNotEmpty() && tableName.isNotEmpty()) {
            val url = Uri.parse("nx://detail").buildUpon()
                    .appendQueryParameter("tableName", tableName)
                    .appendQueryParameter("oid", oid)
                    .toString()
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url)
            view.context.startActivity(intent)
        }
    }

    fun getString(@StringRes resId: Int) : String {
        return ApplicationDelegate.getContext().getString(resId)
    }
}
