/*
 * Shows an existing note below the name of the item it belongs to, and saves edits from an
 * options-menu action. onViewCreated loads the note under Dispatchers.IO, from the intent extra or
 * by the oid query parameter, together with the item name from SocialSharingHandler. It then fills
 * both views on the main thread. saveNote depends on compassItem having been set by that load.
 * Empty text deletes the note, changed text updates it, unchanged text writes nothing, and the
 * activity finishes in all three cases.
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
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.createOrUpdate
import com.pelnenix.bearing.client.model.deleteWork
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One of the user's notes, opened from My Notes (nx://notesDetail?oid=…, the note also comes as
 * the "compass_item_tag" extra): the name of the item it was written on and the note, which can
 * be edited. Saving stores the note and sends the change to the server; saving it empty deletes it.
 */
class MyNoteDetailFragment : Fragment() {

    private var compassItem: CompassItem? = null
    private var contextView: TextView? = null
    private var noteField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        // Holds the name of the item the note was written on; left empty when no name is found.
        contextView = TextView(context).apply { id = R.id.cc_my_notes_context }
        noteField = EditText(context).apply {
            // A fixed id lets the field's text survive recreation.
            id = R.id.cc_my_notes_text
            gravity = Gravity.TOP or Gravity.START
            hint = getString(R.string.my_notes_edit_hint)
            minLines = 5
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(contextView)
            addView(noteField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = activity?.intent
        @Suppress("DEPRECATION")
        val passedItem: CompassItem? = intent?.getParcelableExtra("compass_item_tag")
        val oid = intent?.data?.getQueryParameter("oid")
        viewLifecycleOwner.lifecycleScope.launch {
            // Both lookups run together off the main thread and return as one Pair of note and
            // item name, either of which may be null.
            val pair = withContext(Dispatchers.IO) {
                // The extra is used first; with no extra and no oid the note is null, and then no
                // name is looked up.
                val item = passedItem ?: oid?.let { SyncObject.findFirstByOid(CompassItem::class.java, it) }
                item to item?.let { SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid) }
            }
            // Set after every load, including after recreation, so saving always works on the
            // reloaded note.
            compassItem = pair.first
            contextView?.text = pair.second ?: ""
            // Text typed before a rotation is kept by the EditText itself.
            if (savedInstanceState == null) {
                noteField?.setText(pair.first?.message ?: "")
            }
        }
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
        // If the note never loaded or was not found, nothing happens: the screen does not even
        // finish.
        val item = compassItem ?: return
        val text = noteField?.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            item.deleteWork()
        } else if (text != item.message) {
            item.message = text
            item.createOrUpdate()
        }
        activity?.finish()
    }
}
