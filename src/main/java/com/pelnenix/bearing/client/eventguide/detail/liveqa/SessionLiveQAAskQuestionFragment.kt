/*
 * Lets the user type a question for a session's live Q&A and send it. Parameters come first from
 * fragment arguments, then from the activity intent's data URI query, then from intent extras.
 * While typing, the submit button is enabled only for non-blank text. submit trims the text,
 * disables the button and shows a non-cancelable progress dialog under PROGRESS_DIALOG_TAG. It
 * then launches postQuestion in the view lifecycle scope, passing this fragment itself.
 * enableSubmitButton is the way back to an enabled button.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import kotlinx.coroutines.launch

/**
 * The "ask a question" screen of a session's Live Q&A (nx://questionSubmission?session_oid=..
 * &isModerator=..&post_question_url=..). The question is posted to the URL the Live Q&A state
 * gave; on success the activity finishes with RESULT_OK (see [postQuestion]).
 */
class SessionLiveQAAskQuestionFragment : Fragment() {

    /**
     * View references set in onCreateView and cleared in onDestroyView, so the fragment holds no
     * views once its view is gone. Every use is null-safe for that reason.
     */
    private var questionText: EditText? = null
    private var submitButton: Button? = null

    private fun parameter(key: String): String? {
        // An empty argument counts as missing and falls through to the intent. For example, an
        // argument "" with query post_question_url=x yields x.
        arguments?.getString(key)?.takeIf { it.isNotEmpty() }?.let { return it }
        val data: Uri? = activity?.intent?.data
        // A query parameter wins over an extra with the same key, and null comes back when both
        // are absent.
        return data?.getQueryParameter(key) ?: activity?.intent?.getStringExtra(key)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.session_liveqa_ask_question, container, false)
        questionText = view.findViewById(R.id.liveqa_question_text)
        submitButton = view.findViewById(R.id.liveqa_submit_button)
        view.findViewById<TextView>(R.id.liveqa_guideline)?.setText(R.string.session_detail_live_q_a_submission_guideline)
        questionText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                submitButton?.isEnabled = !s.isNullOrBlank()
            }
        })
        // Starts disabled because the watcher fires only on later edits, not on the initial empty
        // text.
        submitButton?.isEnabled = false
        submitButton?.setOnClickListener { submit() }
        activity?.setTitle(R.string.session_detail_live_q_a_submit_question)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        questionText = null
        submitButton = null
    }

    private fun submit() {
        // Whitespace-only text trims to empty and returns early, matching the watcher's blank
        // rule.
        val question = questionText?.text?.toString()?.trim().orEmpty()
        val url = parameter("post_question_url")
        // A missing post URL also returns silently, leaving the button as it was.
        if (question.isEmpty() || url.isNullOrEmpty()) {
            return
        }
        submitButton?.isEnabled = false
        ProgressDialogFragment().show(requireActivity().supportFragmentManager, PROGRESS_DIALOG_TAG)
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            postQuestion(url, question, this@SessionLiveQAAskQuestionFragment)
        }
    }

    /**
     * Lets the user send again after a failed post.
     */
    fun enableSubmitButton() {
        // Applies the same blank rule as the watcher, so re-enabling still refuses blank text.
        submitButton?.isEnabled = !questionText?.text.isNullOrBlank()
    }

    /**
     * The spinner shown while the question is sent.
     */
    class ProgressDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Back press and outside touches can't dismiss it while the question is being sent.
            isCancelable = false
            val progress = android.widget.ProgressBar(requireContext())
            // Converts 24 dp to pixels, for example 72 px at density 3.0.
            val padding = (24 * resources.displayMetrics.density).toInt()
            progress.setPadding(padding, padding, padding, padding)
            return AlertDialog.Builder(requireContext()).setView(progress).create()
        }
    }

    companion object {
        /**
         * The fragment manager tag the progress dialog is shown under, so it can be found again by
         * that tag.
         */
        const val PROGRESS_DIALOG_TAG = "progressDialogTag"
    }
}
