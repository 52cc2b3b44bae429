package com.pelnenix.bearing.client.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.databinding.SecureLoginPromptBinding

/**
 * Prompt shown from the event directory when an event needs a login the user has not done yet:
 * the event's name and icon, a Login button ([SecureLoginPromptViewModel.login]) and Cancel.
 */
class SecureLoginPromptFragment : DialogFragment() {

    private val lightWeightEvent: LightWeightEvent by lazy {
        requireArguments().getParcelable<LightWeightEvent>(ARG_EVENT)!!
    }

    private val viewModel: SecureLoginPromptViewModel by ViewModelLazy(
        SecureLoginPromptViewModel::class,
        ActivityViewModelStoreProvider(this),
        { SecureLoginViewModelFactory(lightWeightEvent, arguments?.getString(ARG_SHORT_CODE)) as ViewModelProvider.Factory }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: SecureLoginPromptBinding =
            DataBindingUtil.inflate(inflater, R.layout.secure_login_prompt, container, false)
        binding.setSecureViewModel(viewModel)
        binding.lifecycleOwner = viewLifecycleOwner
        // Binds now, so the listeners below replace the binding's own login click listener
        binding.executePendingBindings()
        binding.cancelLogin.setOnClickListener { dismissAllowingStateLoss() }
        binding.secureLoginButton.setOnClickListener {
            viewModel.login()
            dismissAllowingStateLoss()
        }
        return binding.root
    }

    companion object {
        @JvmField
        val TAG: String = SecureLoginPromptFragment::class.java.simpleName

        private const val ARG_EVENT = "lightWeightEvent"
        private const val ARG_SHORT_CODE = "shortCode"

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
