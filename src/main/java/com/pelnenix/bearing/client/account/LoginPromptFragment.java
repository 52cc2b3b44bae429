/*
 * Dialog that binds a LoginPromptViewModel, built from its arguments, to the login_prompt layout.
 * It closes itself when AuthenticationHelper reports a login on resume. When destroyed, it gives
 * the view model the activity's event guide controller. The view model is created in onCreate, so
 * it exists before onCreateView binds it and before onDestroy uses it.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.databinding.LoginPromptBinding;

/**
 * Login prompt of an opened event (shown by the EventGuideController under {@link #TAG}): the
 * event's icon and a welcome text, Login ({@link LoginPromptViewModel#onLogin}) and close.
 * Arguments: {@code event_thumb_url}, {@code name}. It closes itself once the user is logged in.
 */
public class LoginPromptFragment extends DialogFragment {
    public static final String TAG = LoginPromptFragment.class.getSimpleName();

    private LoginPromptViewModel viewModel;

    @NonNull
    public static LoginPromptFragment newInstance(@Nullable String eventThumbUrl, @Nullable String eventName) {
        Bundle args = new Bundle();
        args.putString("event_thumb_url", eventThumbUrl);
        args.putString("name", eventName);
        LoginPromptFragment fragment = new LoginPromptFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments still hands an empty Bundle, never null, to the
        // view model. A new view model is built on every onCreate, so after recreation only what
        // the arguments hold is carried over.
        viewModel = new LoginPromptViewModel(getArguments() != null ? getArguments() : new Bundle());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginPromptBinding binding = LoginPromptBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        // Applies the bound values at once instead of waiting for the next frame.
        binding.executePendingBindings();
        return binding.getRoot();
    }

    /**
     * Back from the login page with the user logged in, the prompt has done its work.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This also runs on the first resume, so a prompt opened for a user who is already logged
        // in closes immediately. dismissAllowingStateLoss avoids the exception dismiss() would
        // throw if the state has already been saved.
        if (AuthenticationHelper.isAuthenticated()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate never set viewModel. getActivity() may be null here, and
        // getEventGuideController receives whatever it returns.
        if (viewModel != null) {
            viewModel.onDestroy(viewModel.getEventGuideController(getActivity()));
        }
    }
}
