/*
 * Keeps one chosen picture URI in a view model that lives as long as the fragment, and reports
 * every change to the nearest StateListener. After recreation the URI comes from saved state,
 * otherwise from the activity's intent; later it changes through the picker result or a removal.
 * The layout binding calls the click methods on this fragment.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;

/**
 * The photo part of the post screen: an "add photo" box that opens the picture picker, the chosen
 * picture and a button to remove it. Every change is passed to the host (StateListener), which
 * shares the picture with the post. A picture handed to the screen (extra "photo_uri") starts
 * selected.
 */
public class SocialPostPhotoFragment extends Fragment {

    /**
     * Matched in onActivityResult; a result with any other code is ignored.
     */
    public static final int REQUEST_PICK_PHOTO = 4201;
    private static final String STATE_URI = "social_post_photo_uri";

    /**
     * Told whenever the chosen photo changes.
     */
    public interface StateListener {
        void onStateChanged(SocialPostPhotoFragmentViewModel fragmentViewModel);
    }

    /**
     * Created with the fragment and handed out by reference, so the host sees the same object this
     * fragment changes.
     */
    private final SocialPostPhotoFragmentViewModel viewModel = new SocialPostPhotoFragmentViewModel();
    private SocialPostPhotoFragmentBinding binding;

    public SocialPostPhotoFragmentViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Tells the host as soon as the fragment is attached, before onCreate restores any
        // picture, so the host first sees the current state.
        notifyListener();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = null;
        // Saved state wins even when it holds no picture, so a picture the user removed is not
        // brought back from the intent after recreation.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable(STATE_URI);
        } else if (getActivity() != null && getActivity().getIntent() != null) {
            Parcelable extra = getActivity().getIntent().getParcelableExtra("photo_uri");
            // An extra that is not a Uri is ignored.
            if (extra instanceof Uri) {
                uri = (Uri) extra;
            }
        }
        if (uri != null) {
            viewModel.setUri(uri);
            notifyListener();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.social_post_photo_fragment, container, false);
        binding.setViewModel(viewModel);
        // Lets the layout call onAddPhotoClicked and onRemovePhotoClicked.
        binding.setHandlers(this);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModel.getUri() != null) {
            // Nothing is stored when no picture is chosen, and onCreate reads that as none.
            outState.putParcelable(STATE_URI, viewModel.getUri());
        }
    }

    /** The "add photo" box was tapped: pick a picture. */
    public void onAddPhotoClicked() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // OPENABLE limits the picker to items that can be opened as a stream; the upload reads the
        // picture through the content resolver.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.social_post_choose_photo)), REQUEST_PICK_PHOTO);
    }

    /** The remove button of the chosen picture was tapped. */
    public void onRemovePhotoClicked() {
        viewModel.setUri(null);
        notifyListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result keeps the current picture.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            viewModel.setUri(data.getData());
            notifyListener();
        }
    }

    private void notifyListener() {
        // Only one listener is told: an activity that listens hides a parent fragment that also
        // listens, and with neither, nothing happens.
        if (getActivity() instanceof StateListener) {
            ((StateListener) getActivity()).onStateChanged(viewModel);
        } else if (getParentFragment() instanceof StateListener) {
            ((StateListener) getParentFragment()).onStateChanged(viewModel);
        }
    }
}
