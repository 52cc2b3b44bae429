/*
 * Holds a set of schedule filters, keyed by category, and keeps them in step with the query of an
 * intent URI. The constructor parses that query into filterMap. The add and remove methods edit
 * the map, and filterQueryString writes it back onto the same URI. buildFilterQuery turns the same
 * map into an SQL selection with placeholders. FilterNames looks up display names for the chosen
 * oids once, when it is created.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.Track
import java.util.Collections

class ScheduleFilter {
    private val intentData: Uri
    /**
     * Maps a filter key to its chosen oids. A key is present only while its set is non-empty, and
     * the bookmarked key holds just "true".
     */
    private val filterMap = mutableMapOf<String, MutableSet<String>>()

    constructor(intentData: Uri) {
        this.intentData = intentData
        intentData.getQueryParameters(BOOKMARKED)?.takeIf { it.isNotEmpty() }?.run { filterMap[BOOKMARKED] = hashSetOf("true") }

        // Person ids arrive as person_oid but are stored under speaker_oid, so callers query by
        // speaker_oid; filterQueryString maps them back to person_oid.
        intentData.getQueryParameters(PERSON_OID)?.takeIf { it.isNotEmpty() }?.run { filterMap[SPEAKER_OID] = toHashSet() }
        intentData.getQueryParameters(TRACK_OID)?.takeIf { it.isNotEmpty() }?.run { filterMap[TRACK_OID] = toHashSet() }
        intentData.getQueryParameters(TAG_OID)?.takeIf { it.isNotEmpty() }?.run { filterMap[TAG_OID] = toHashSet() }
    }

    constructor(intentDataString: String) : this(Uri.parse(intentDataString))

    //Rebuilds the intent URI with the current filters as its query.
    val filterQueryString: String
        get() = intentData.buildUpon().apply {
            // Drops the old query so only the current filters are written, while the scheme, path
            // and other URI parts stay. For example, a track_oid set {a, b} yields
            // track_oid=a&track_oid=b, in set iteration order.
            clearQuery()
            filterMap.forEach { (key, values) ->
                when (key) {
                    // Bookmarked is written once as "true", whatever its set holds.
                    BOOKMARKED -> appendQueryParameter(BOOKMARKED, "true")
                    SPEAKER_OID -> values.forEach { appendQueryParameter(PERSON_OID, it) }
                    else -> values.forEach { appendQueryParameter(key, it) }
                }
            }
        }.toString()

    fun hasFilter(): Boolean = filterMap.isNotEmpty()

    fun hasFilter(filterKey: String) = filterMap.containsKey(filterKey)

    fun hasOidInFilter(filterKey: String, oid: String): Boolean {
        return filterMap[filterKey]?.contains(oid) ?: false
    }

    fun getOidCountForFilter(filterKey: String): Int {
        return filterMap[filterKey]?.size ?: 0
    }

    fun clearAllFilter() {
        filterMap.clear()
    }

    fun addFilter(filterKey: String, filterOid: String) {
        when {
            // Bookmarked ignores filterOid and always stores "true". Other keys add to their
            // existing set, which ignores a duplicate oid.
            filterKey == BOOKMARKED -> filterMap[filterKey] = hashSetOf("true")
            filterMap.containsKey(filterKey) -> filterMap[filterKey]?.apply { add(filterOid) }
            else -> filterMap[filterKey] = hashSetOf(filterOid)
        }
    }

    fun addBookmarkedFilter() {
        addFilter(BOOKMARKED, "true")
    }

    fun removeFilter(filterKey: String, filterOid: String?) {
        when {
            filterKey == BOOKMARKED -> filterMap.remove(BOOKMARKED)
            else -> {
                filterMap[filterKey]?.apply {
                    if (filterOid != null) remove(filterOid) }

                // Drops the key once its set is empty, so hasFilter(key) becomes false. With a
                // null filterOid nothing is removed, and the key goes only if its set was already
                // empty.
                filterMap[filterKey]?.takeIf { it.size == 0 }?.run { filterMap.remove(filterKey) }
            }
        }
    }

    fun removeBookmarkedFilter() {
        // Removing bookmarked ignores the oid, so null is passed.
        removeFilter(BOOKMARKED, null)
    }

    //Appends a selection clause for the filters and adds their selection args.
    fun buildFilterQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
        //field1 in (?, ?) AND field2 in (?)
        selectionBuilder.append(
                filterMap.map { (key, value) ->
                    if (key == BOOKMARKED) {
                        "bookmark_oid IS NOT NULL"
                    } else {
                        "$key IN (" + value.joinToString(", ") { "?" } + ")"
                    }
                }.joinToString(" AND "))

        // Arguments follow the same map iteration order as the clause and skip bookmarked, which
        // has no placeholder, so each ? lines up with its value. For example, {bookmarked,
        // track_oid: {a, b}} gives "bookmark_oid IS NOT NULL AND track_oid IN (?, ?)" with args
        // [a, b]. An empty map appends an empty clause and no args.
        filterMap.filterNot { entry -> entry.key == BOOKMARKED }
                .flatMap { entry -> entry.value }
                .forEach(selectionArgsList::add)
    }

    inner class FilterNames {
        /**
         * Runs one database lookup per tag, track and speaker key when FilterNames is built. Edits
         * made to filterMap afterwards are not reflected.
         */
        private val nameMap = filterMap.flatMap { entry ->
            val key = entry.key
            // Unknown keys return an empty list from the lambda and get no entry, while bookmarked
            // gets an entry with no names. Null names are dropped and the rest are sorted.
            val nameList = when (key) {
                TAG_OID -> SyncObject.findByCriteria(Tag::class.java, "oid", entry.value.toList()).map { it.name }
                TRACK_OID -> SyncObject.findByCriteria(Track::class.java, "oid", entry.value.toList()).map { it.name }
                SPEAKER_OID -> SyncObject.findByCriteria(Person::class.java, "oid", entry.value.toList()).map { it.name }
                BOOKMARKED -> emptyList()
                else -> return@flatMap emptyList<Pair<String, List<String>>>()
            }.filterNotNull().sorted().toList()
            // One pair per key, so toMap yields each key with its sorted names.
            listOf(key to nameList)
        }.toMap()

        fun getFilterBannerText() = nameMap.flatMap { entry ->
            val key = entry.key
            // Bookmarked contributes its localized label and other keys contribute their names,
            // all joined with ", ".
            if (key == BOOKMARKED) {
                listOf(BOOKMARK_TEXT).asSequence()
            } else {
                entry.value.asSequence()
            }
        }.joinToString(", ")

        /**
         * Returns an empty string for keys with no entry.
         */
        fun getDisplayNameByFilterKey(filterKey: String) = nameMap[filterKey]?.joinToString(", ") ?: ""
    }

    fun getFilterNames() = FilterNames()

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is ScheduleFilter -> false
            else -> TextUtils.equals(other.filterQueryString, this.filterQueryString)
        }
    }

    override fun hashCode(): Int {
        return intentData.hashCode()
    }

    companion object {
        private const val BOOKMARKED = "bookmarked"
        private const val PERSON_OID = "person_oid"
        private const val SPEAKER_OID = "speaker_oid"
        private const val TRACK_OID = "track_oid"
        private const val TAG_OID = "tag_oid"

        /**
         * For each selectable category except bookmarked, gives an SQL query that returns oid and
         * name rows, ordered case-insensitively by name and then by oid. Tags are limited to those
         * tagged on activities, tracks also return their color as icon, and speakers are limited
         * to presenters. People whose group restrictions join to no user group are left out.
         */
        @JvmField
        val QUERY_MAP: Map<String, String> = Collections.unmodifiableMap(mapOf(
                TAG_OID to "select tags.oid as oid, tags.name as name "
                        + "from tags "
                        + "where tags.oid in (select tag_oid from taggings where entity_table_name = 'activities') "
                        + "order by tags.name collate nocase asc, tags.oid collate nocase asc;",

                TRACK_OID to "select tracks.oid as oid, tracks.color as icon, tracks.name as name "
                        + "from tracks "
                        + "order by tracks.name collate nocase asc, tracks.oid collate nocase asc;",
                SPEAKER_OID to "select " +
                        "people.oid as oid, " +
                        "people.display_name as name, " +
                        "people.first_name as firstName, " +
                        "people.last_name as lastName, " +
                        "people.suffix as suffix, " +
                        "coalesce(nullif(people.display_name, ''), people.last_name) as sort_display_last_name, " +
                        "coalesce(nullif(people.display_name, ''), people.first_name) as sort_display_first_name, " +
                        "assets.asset_url as asset_url, " +
                        "assets.asset_path as asset_path " +
                        "from people " +
                        "left outer join assets on assets.entity_record_oid = people.oid and assets.entity_table_name = 'people' " +
                        "and assets.asset_type = 'IMAGE_MAIN' " +
                        "LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible " +
                        "FROM group_restrictions " +
                        "LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) " +
                        "WHERE entity_table_name = 'people' GROUP BY group_restrictions.entity_record_oid) group_restriction " +
                        "ON (people.oid = group_restriction.entity_record_oid) " +
                        "WHERE (group_restriction.accessible is null or group_restriction.accessible == 1) " +
                        "and people.oid in (select person_oid from presenters) "
                        + "order by coalesce(nullif(people.display_name, ''), people.first_name) collate nocase asc, coalesce(nullif(people.display_name, ''), people.last_name) collate nocase asc, people.oid collate nocase asc;",
        ))

        /**
         * Lazy, so the label is read from the application context on first use.
         */
        private val BOOKMARK_TEXT by lazy { ApplicationDelegate.getContext().getString(R.string.schedule_filter_bookmarked) }

        @JvmStatic
        fun getCategoryName(context: Context, filterCategory: String) = when (filterCategory) {
            TAG_OID -> context.getString(R.string.schedule_filter_tags)
            BOOKMARKED -> context.getString(R.string.schedule_filter_bookmarked)
            TRACK_OID -> context.getString(R.string.schedule_filter_tracks)
            SPEAKER_OID -> context.getString(R.string.schedule_filter_speakers)
            else -> ""
        }
    }
}
