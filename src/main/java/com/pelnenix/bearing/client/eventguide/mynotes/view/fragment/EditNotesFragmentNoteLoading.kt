package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.util.coroutines.Dispatchers
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.withContext

// Uses the given note if present, otherwise loads it on the IO dispatcher.
private suspend fun EditNotesFragment.loadNoteText(
    compassItem: CompassItem?,
    tableName: ObjectRef<String>,
    oid: ObjectRef<String>,
) {
    // The IO load only runs when no note was passed in; setNoteText then runs back on the caller's
    // context.
    val compassItemToUse = compassItem ?: withContext(Dispatchers.IO) {
        CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(tableName.element, oid.element)
    }
    setNoteText(compassItemToUse)
}
