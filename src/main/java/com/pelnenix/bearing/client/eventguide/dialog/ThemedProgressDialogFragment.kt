/*
 * Shows a spinner or a 0–100 progress bar with an optional title and percent label inside a dialog
 * built in code. The setters store state in fields and call updateViews, which writes into the
 * views only while they exist, so the setters work both before the dialog is shown and while it is
 * showing. Style, type, title and progress are saved in onSaveInstanceState and restored in
 * onCreate. The cancel listener is a plain property and is lost on recreation.
 */
package com.pelnenix.bearing.client.eventguide.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A progress dialog (spinner or bar with percent) with an optional title. [Style.APP] uses the
 * app's plain dialog look, [Style.EVENT] the event themed one. Title, progress and type may be
 * changed while it is showing.
 */
open class ThemedProgressDialogFragment : DialogFragment() {

    enum class Style { APP, EVENT }

    enum class Type { INDETERMINATE, DETERMINATE }

    /**
     * Called from onCancel after the base class has handled the cancel; not saved with the state.
     */
    var onCancelListener: DialogInterface.OnCancelListener? = null

    private var style: Style = Style.EVENT
    private var type: Type = Type.INDETERMINATE
    private var title: String? = null
    private var progress: Int = 0

    private var titleView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var percentView: TextView? = null

    /**
     * Style is read only in onCreateDialog, so it must be set before the dialog is created; it
     * does not call updateViews.
     */
    fun setStyle(style: Style) {
        this.style = style
    }

    /**
     * The bar's widget style is chosen from the type in onCreateDialog; a later change only
     * switches isIndeterminate and the percent label on the existing bar.
     */
    fun setType(type: Type) {
        this.type = type
        updateViews()
    }

    fun setTitle(title: String?) {
        this.title = title
        updateViews()
    }

    fun setProgress(progress: Int) {
        // Clamped to the bar's range, for example 150 becomes 100 and -5 becomes 0.
        this.progress = progress.coerceIn(0, 100)
        updateViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring in onCreate runs before onCreateDialog, so the rebuilt dialog gets the saved
        // type and style; each read falls back to the current value.
        savedInstanceState?.let {
            style = Style.valueOf(it.getString(KEY_STYLE, style.name))
            type = Type.valueOf(it.getString(KEY_TYPE, type.name))
            title = it.getString(KEY_TITLE, title)
            progress = it.getInt(KEY_PROGRESS, progress)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_STYLE, style.name)
        outState.putString(KEY_TYPE, type.name)
        outState.putString(KEY_TITLE, title)
        outState.putInt(KEY_PROGRESS, progress)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        // 24 dp in pixels, for example 48 px at density 2.0.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        titleView = TextView(context).also { content.addView(it) }
        // A horizontal bar with max 100 matches the clamped progress; otherwise the default
        // circular spinner is used.
        progressBar = if (type == Type.DETERMINATE) {
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        } else {
            ProgressBar(context)
        }.also { content.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        percentView = TextView(context).also { content.addView(it) }

        // APP uses the AppCompat light alert theme; EVENT keeps the activity's default alert
        // theme.
        val builder = if (style == Style.APP) {
            AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(context)
        }
        // Fills the new views so the dialog first appears with the stored title and progress.
        updateViews()
        return builder.setView(content).create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.onCancel(dialog)
    }

    /**
     * With the view references dropped, later setter calls only update the fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        titleView = null
        progressBar = null
        percentView = null
    }

    private fun updateViews() {
        titleView?.apply {
            text = title
            visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        progressBar?.apply {
            isIndeterminate = type == Type.INDETERMINATE
            if (type == Type.DETERMINATE) {
                this.progress = this@ThemedProgressDialogFragment.progress
            }
        }
        percentView?.apply {
            visibility = if (type == Type.DETERMINATE) View.VISIBLE else View.GONE
            // The label reads "42%" for progress 42, and it is refreshed even while hidden.
            text = String.format("%d%%", progress)
        }
    }

    private companion object {
        const val KEY_STYLE = "progress_style"
        const val KEY_TYPE = "progress_type"
        const val KEY_TITLE = "progress_title"
        const val KEY_PROGRESS = "progress_value"
    }
}

/**
 * Dismisses the dialog if it is shown; safe to call with null or after the state was saved.
 */
fun dismissProgressDialog(dialog: ThemedProgressDialogFragment?) {
    // isAdded covers a dialog that has been added, and dialog != null covers one whose Dialog was
    // built; dismissAllowingStateLoss avoids the exception a plain dismiss throws after state is
    // saved.
    if (dialog != null && (dialog.isAdded || dialog.dialog != null)) {
        dialog.dismissAllowingStateLoss()
    }
}
