package com.pelnenix.bearing.client.eventguide.guide.util

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.getEventSharedPreferences
import java.security.SecureRandom
import java.util.Collections

object ItemsRandomizer {
    /**
     * Shows items not yet displayed first. Only when too few remain are previously displayed items
     * added, and then the remembered set starts over. For example, with 5 items, 3 already shown
     * and displayAmount 3, the result is the 2 unshown items plus 1 shown item, and the remembered
     * set becomes exactly those 3 ids.
     */
    fun <T> randomize(givenItems: List<T>, displayAmount: Int, displayInOrder: Boolean): List<T>
    where T : Identifiable, T : Comparable<T> {
        val items = givenItems.toMutableList()

        if (items.isEmpty()) {
            return items
        }

        val displayedSet = mutableListOf<T>()
        // Get which items we've already displayed.

        val prefs =
            ApplicationDelegate.getContext().getEventSharedPreferences()
        // The preference key is the runtime class name of the first item, so lists of different
        // item classes keep separate histories.
        val itemType = items[0].javaClass.simpleName
        // The set returned by getStringSet must not be modified in place, so a copy is cleared
        // and added to before being stored again.
        val lastDisplayedContent: MutableSet<String> =
            prefs.getStringSet(itemType, null)?.toMutableSet() ?: mutableSetOf()

        // Shuffle the items that we displayed last time.
        items.forEach {
            if (lastDisplayedContent.contains(it.getId())) displayedSet.add(it)
        }
        displayedSet.shuffle(SecureRandom())

        // Shuffle the items we haven't previously displayed.
        items.removeAll(displayedSet)
        Collections.shuffle(items, SecureRandom())
        // Make the displayed set for this cycle.
        val output = mutableListOf<T>()
        val lastDisplayedPickings = mutableSetOf<String>()
        var resetDisplayedItems = false
        // If displayAmount is larger than the total number of items, the output is simply shorter.
        for (i in 0 until displayAmount) {
            if (i < items.size) { // Randomly chosen unshown content, chosen first.
                output.add(items[i])
                lastDisplayedPickings.add(items[i].getId())
            } else if (i - items.size < displayedSet.size) { // previously shown random content.
                output.add(displayedSet[i - items.size])
                lastDisplayedPickings.add(displayedSet[i - items.size].getId())
                resetDisplayedItems = true
            }
        }

        if (resetDisplayedItems) {
            lastDisplayedContent.clear()
        }

        // Save the ids of the items we displayed.
        lastDisplayedContent.addAll(lastDisplayedPickings)
        prefs.edit().putStringSet(itemType, lastDisplayedContent).apply()

        if (displayInOrder) {
            // Sorting happens after the history is saved, so it changes only the display order,
            // not which items were picked.
            output.sort()
        }

        return output
    }

    interface Identifiable {
        fun getId(): String
    }
}
