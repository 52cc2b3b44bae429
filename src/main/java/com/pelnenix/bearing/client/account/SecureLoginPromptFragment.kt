/*
 * The dialog's state lives in a SecureLoginPromptViewModel kept in the store from
 * ActivityViewModelStoreProvider, keyed by the event's oid. The view model's loginTriggered flag
 * links a started login to the next onResume. Only on that resume is the flag cleared, the login
 * checked for this event, the event opened or downloaded, and the dialog closed. The arguments
 * carry the LightWeightEvent and an optional short code, and the factory hands both to the view
 * model.
 */
package com.pelnenix.bearing.client.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.databinding.SecureLoginPromptBinding

/**
 * Prompt shown from the event directory when an event needs a login the user has not done yet:
 * the event's name and icon, a Login button ([SecureLoginPromptViewModel.login], which opens the
 * login page) and Cancel. Back from a login that succeeded, the event is opened (or downloaded).
 */
class SecureLoginPromptFragment : DialogFragment() {

    /**
     * Lazy, so the arguments are read only on first use, after newInstance has set them. The !!
     * makes a missing event fail at that point.
     */
    private val lightWeightEvent: LightWeightEvent by lazy {
        requireArguments().getParcelable<LightWeightEvent>(ARG_EVENT)!!
    }

    /** Kept in the activity's store, one per event. */
    private val viewModel: SecureLoginPromptViewModel by lazy {
        // Keying by oid keeps one view model per event in the shared store, so prompts for
        // different events never share a loginTriggered flag. The factory is used only when no
        // view model exists yet under that key.
        ViewModelProvider(
            ActivityViewModelStoreProvider(this).invoke(),
            SecureLoginViewModelFactory(lightWeightEvent, arguments?.getString(ARG_SHORT_CODE))
        ).get(lightWeightEvent.oid, SecureLoginPromptViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: SecureLoginPromptBinding =
            DataBindingUtil.inflate(inflater, R.layout.secure_login_prompt, container, false)
        binding.setSecureViewModel(viewModel)
        // Ties the binding's observers to the view's lifecycle rather than the fragment's.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.cancelLogin.setOnClickListener { dismissAllowingStateLoss() }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Unless the view model has marked a login as started, this is an ordinary resume and the
        // dialog stays open.
        if (!viewModel.loginTriggered) {
            return
        }
        // Cleared before handling, so a later resume does not run the result handling a second
        // time.
        viewModel.loginTriggered = false
        // A user who left the login page without logging in for this event gets no navigation; the
        // dialog just closes below.
        if (User.getInstance().isAuthenticatedInEvent(viewModel.eventOid)) {
            // The lookup gives null when the event is not stored on the device. Null counts as not
            // downloaded and leads to the download intent, which also gets the short code and an
            // empty string.
            val event: Event? = SyncObject.findFirstByOid(Event::class.java, viewModel.eventOid)
            startActivity(
                if (event?.isDownloaded() == true) openEventIntent(requireContext(), lightWeightEvent, null)
                else downloadEventIntent(requireContext(), lightWeightEvent, viewModel.shortCode, "", null)
            )
        }
        // Closes whether or not the login succeeded.
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG: String = SecureLoginPromptFragment::class.java.simpleName

        private const val ARG_EVENT = "lightWeightEvent"
        private const val ARG_SHORT_CODE = "shortCode"

        /**
         * shortCode may be null; it is stored as is and reaches the view model through the
         * factory.
         */
        @JvmStatic
        fun newInstance(lightWeightEvent: LightWeightEvent, shortCode: String?): SecureLoginPromptFragment =
            SecureLoginPromptFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_EVENT, lightWeightEvent)
                    putString(ARG_SHORT_CODE, shortCode)
                }
            }
    }
}
