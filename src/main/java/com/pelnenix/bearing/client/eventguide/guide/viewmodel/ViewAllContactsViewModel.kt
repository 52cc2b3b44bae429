/*
 * Acts as a footer entry in a person list. Its display name comes from a string resource, and a
 * click opens the contacts screen instead of a person's detail page.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

class ViewAllContactsViewModel : PersonViewModel() {
    init {
        displayName = getString(R.string.card_contacts_footer)
    }

    override fun navigateToDetailPage(view: View) {
        view.context.startActivity(
            IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts")
        )
    }
}
