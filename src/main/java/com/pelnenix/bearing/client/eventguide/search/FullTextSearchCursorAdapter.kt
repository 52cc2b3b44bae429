/*
 * Binds rows of a full-text search cursor to list items. It shows each hit's title at once, then
 * looks up the matching organization, person or session by its object id to fill in a subtitle and
 * a thumbnail. bindView caches a view holder in the view's tag map, resets the row, and launches a
 * coroutine on the supplied scope. The entity lookup runs on Dispatchers.Default, and the view
 * updates run back in the launching context. Section headers come from SectionCursorAdapter, with
 * formatGroup turning a table name into a display name.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.model.EntityMetadata
import com.pelnenix.bearing.client.model.Organization
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.ImageLoader
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating CoroutineScope to the given scope ties every lookup launched in bindView to that
 * scope's lifetime and cancellation.
 */
class FullTextSearchCursorAdapter(
    context: Context?,
    c: Cursor?,
    layout: Int,
    flags: Int,
    coroutineScope: CoroutineScope
) : SectionCursorAdapter(context, c, layout, flags), CoroutineScope by coroutineScope {

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        if (view == null) {
            return
        }

        // The view tag is a map that caches the view holder under "view_holder".
        val viewTag = (view.tag as? MutableMap<String, Any?>) ?: mutableMapOf<String, Any?>().also {
            view.tag = it
        }

        val viewHolder: FullTextSearchViewHolder =
            (viewTag["view_holder"] as? FullTextSearchViewHolder) ?: FullTextSearchViewHolder(view).also {
                viewTag["view_holder"] = it
            }

        // Column 1 holds the table name that picks the entity type, column 2 the object id and
        // column 3 the title; column 0 is not read here.
        val objectType: String? = cursor?.getString(1)
        val oid: String? = cursor?.getString(2)
        viewHolder.title?.text = cursor?.getString(3)
        // Hiding the subtitle and clearing the image before the async load stops a recycled view
        // from showing the previous row's values while the lookup runs.
        viewHolder.subtitle?.visibility = View.GONE
        viewHolder.image?.setImageDrawable(null)

        // Loads the entity off the main thread, then fills in the subtitle and thumbnail.
        launch {
            // Each branch pairs the loaded entity with itself so the second when can type-check
            // both halves. An unknown type gives null, and so does a missing entity, because a
            // null pair matches no type branch; either way the row keeps only its title.
            when (objectType) {
                "organizations" -> {
                    val org: Organization? = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Organization::class.java, oid)
                    }
                    (org to org)
                }
                "people" -> {
                    val person: Person? = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Person::class.java, oid)
                    }
                    (person to person)
                }
                "activities" -> {
                    val session = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Session::class.java, oid)
                    }
                    (session to session)
                }
                else -> null
            }?.let { (detailEntity: Any?, imageEntity: Any?) ->

                when {
                    detailEntity is Person && imageEntity is Person -> {
                        (getDetailText(detailEntity) to getThumbnailUrl(imageEntity))
                    }
                    detailEntity is Session && imageEntity is Session -> {
                        (getDetailText(detailEntity) to getThumbnailUrl(imageEntity))
                    }
                    detailEntity is Organization && imageEntity is Organization -> {
                        (getDetailText(detailEntity) to getThumbnailUrl(imageEntity))
                    }
                    else -> null
                }?.let { (detailText: String?, thumbUrl: String?) ->

                    if (detailText != null) {
                        // The subtitle is shown only when detail text exists; otherwise it stays
                        // GONE from the reset above.
                        viewHolder.subtitle?.let {
                            it.text = detailText
                            it.visibility = View.VISIBLE
                        }
                    }
                    if (thumbUrl != null) {
                        viewHolder.image?.let {
                            ImageLoader.loadImage(it, thumbUrl)
                        }
                    }
                }
            }
        }
    }

    /**
     * The view is inflated with attachToRoot false, so the list attaches it itself.
     */
    override fun newView(context: Context?, cursor: Cursor?, viewGroup: ViewGroup?): View {
        return layoutInflater.inflate(R.layout.list_item_search_entry, viewGroup, false)
    }

    /**
     * Groups are table names, so the header text is that table's plural display name from
     * EntityMetadata.
     */
    override fun formatGroup(group: String): String? {
        return EntityMetadata.pluralDisplayNameForTableName(group)
    }

    /**
     * Uses the main image asset's thumbnail URL, and falls back to its full asset URL when the
     * thumbnail is null or empty. It returns null when there is no entity or no main asset.
     */
    private fun getThumbnailUrl(syncObject: SyncObject?): String? {
        return syncObject?.imageMainAsset()?.run {
            if (!thumbnailUrl.isNullOrEmpty()) {
                thumbnailUrl
            } else {
                assetUrl
            }
        }
    }

    /**
     * Joins the non-empty parts with ", ". For example, title "Chair" with an empty organization
     * gives "Chair", while two empty parts give null instead of an empty string.
     */
    private fun getDetailText(person: Person): String? {
        val text = listOf(person.title, person.organization)
            .filter { !it.isNullOrEmpty() }
            .joinToString(", ")

        return if (text.isEmpty()) null else text
    }

    /**
     * An empty location name counts as missing, so the subtitle stays hidden.
     */
    private fun getDetailText(session: Session): String? {
        return if (!session.locationName.isNullOrEmpty()) session.locationName else null
    }

    private fun getDetailText(organization: Organization): String? {
        return if (!organization.locationName.isNullOrEmpty()) organization.locationName else null
    }
}
