/*
 * Edits one note in a single multi-line field and saves it from an options-menu action.
 * onViewCreated takes the note from the intent extra or, failing that, loads it under
 * Dispatchers.IO by the tableName and oid query parameters of the intent's data URL. It then
 * stores the note in compassItem and, on first creation, shows it through setNoteText. saveNote
 * reads compassItem, so saving does nothing until that load has finished. On save the trimmed text
 * decides the outcome: empty deletes a note that has an oid, and anything else becomes the message
 * and is passed to createOrUpdate.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.createOrUpdate
import com.pelnenix.bearing.client.model.deleteWork
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor of the user's note on one item. The note comes from the "compass_item_tag" extra or is
 * looked up (or started) for the tableName and oid of the screen's nx:// URL. Saving stores the
 * note and sends it to the server; saving an empty note deletes an existing one.
 */
class EditNotesFragment : Fragment() {

    /**
     * Null until the note is known; saveNote returns early while it is null.
     */
    private var compassItem: CompassItem? = null
    private var noteField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the save action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16dp converted to pixels with the screen density, e.g. 32 px at density 2.0.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val field = EditText(context).apply {
            // A fixed id lets the framework save and restore the typed text when the view is
            // recreated.
            id = R.id.cc_my_notes_text
            gravity = Gravity.TOP or Gravity.START
            hint = getString(R.string.my_notes_edit_hint)
            minLines = 5
        }
        noteField = field
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setTitle(R.string.detail_page_action_bar_note)
        val intent = activity?.intent
        @Suppress("DEPRECATION")
        val passedItem: CompassItem? = intent?.getParcelableExtra("compass_item_tag")
        val tableName = intent?.data?.getQueryParameter("tableName")
        val oid = intent?.data?.getQueryParameter("oid")
        // Tied to the view's lifecycle, so the coroutine is cancelled if the view is destroyed
        // before the lookup completes.
        viewLifecycleOwner.lifecycleScope.launch {
            // The passed note wins; the lookup by tableName and oid runs only when no extra was
            // given.
            val item = passedItem ?: withContext(Dispatchers.IO) {
                CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(tableName, oid)
            }
            // Text typed before a rotation is kept by the EditText itself.
            if (savedInstanceState == null) {
                setNoteText(item)
            } else {
                // After recreation only the note is restored, leaving the text the field restored
                // by itself untouched.
                compassItem = item
            }
        }
    }

    /**
     * Shows the note's text and makes it the note that is saved.
     */
    fun setNoteText(item: CompassItem?) {
        compassItem = item
        noteField?.setText(item?.message ?: "")
        // Puts the cursor after the last character, e.g. at index 4 for "Test", or at 0 for an
        // empty field.
        noteField?.setSelection(noteField?.text?.length ?: 0)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.my_notes_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            saveNote()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveNote() {
        val item = compassItem ?: return
        // Whitespace-only input trims to empty and counts as no note.
        val text = noteField?.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            // An empty note is not kept; one that was saved before is deleted.
            if (!item.oid.isNullOrEmpty()) {
                item.deleteWork()
            }
        } else {
            item.message = text
            item.createOrUpdate()
        }
        // Closes the screen in both branches, including when nothing was saved or deleted.
        activity?.finish()
    }
}
