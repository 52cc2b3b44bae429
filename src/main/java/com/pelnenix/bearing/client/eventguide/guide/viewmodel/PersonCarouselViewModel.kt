/*
 * Adapts a PersonViewModel for data binding: the bindable getters derive display text from the
 * person on every read, and onClick opens a detail link.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.Context
import android.net.Uri
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.view.RoundedLoadableImageView

/**
 * One person in a guide card's carousel (view_person_carousel_horizontal / _vertical): picture, name and
 * "title, organization"; a click opens the person's detail page.
 */
class PersonCarouselViewModel(private val person: PersonViewModel) : BaseObservable() {

    @get:Bindable
    val imageUrl: String
        get() = person.imageUrl

    @get:Bindable
    val title: String
        get() = person.displayName.ifEmpty { "${person.firstName} ${person.lastName}".trim() }

    @get:Bindable
    val subText: String
        get() = listOf(person.title, person.organization).filter { it.isNotEmpty() }.joinToString(", ")

    fun onClick(context: Context) {
        // Without both identifiers, no link is built and nothing happens.
        if (person.oid.isEmpty() || person.tableName.isEmpty()) return
        val url = Uri.parse("nx://detail").buildUpon()
            .appendQueryParameter("tableName", person.tableName)
            .appendQueryParameter("oid", person.oid)
            .toString()
        IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url)?.let { context.startActivity(it) }
    }

    companion object {
        @JvmStatic
        fun loadImage(view: RoundedLoadableImageView, url: String?) {
            com.pelnenix.bearing.client.util.loadImage(view, url)
        }
    }
}
