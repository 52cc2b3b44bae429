package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only view of one note: the name of the item it was written on and the note text. The note
 * comes from the "compass_item_tag" extra or by the oid of the screen's nx:// URL.
 */
class MyNoteDetailFragment : Fragment() {

    private var contextView: TextView? = null
    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        contextView = TextView(context).apply { id = R.id.cc_my_notes_context }
        textView = TextView(context).apply { id = R.id.cc_my_notes_text }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(contextView)
            addView(textView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = activity?.intent
        @Suppress("DEPRECATION")
        val passedItem: CompassItem? = intent?.getParcelableExtra("compass_item_tag")
        val oid = intent?.data?.getQueryParameter("oid")
        viewLifecycleOwner.lifecycleScope.launch {
            val pair = withContext(Dispatchers.IO) {
                val item = passedItem ?: oid?.let { SyncObject.findFirstByOid(CompassItem::class.java, it) }
                item to item?.let { SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid) }
            }
            contextView?.text = pair.second ?: ""
            textView?.text = pair.first?.message ?: ""
        }
    }
}
