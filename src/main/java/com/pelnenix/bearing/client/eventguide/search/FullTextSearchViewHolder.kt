/*
 * Looks up a list row's title, subtitle and image views once when constructed and keeps them; an
 * id missing from the row gives null.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnenix.bearing.R

class FullTextSearchViewHolder(view: View) {
    val title = view.findViewById<TextView>(R.id.list_item_title)
    val subtitle = view.findViewById<TextView>(R.id.list_item_subtitle)
    val image = view.findViewById<ImageView>(R.id.list_item_image)
}
