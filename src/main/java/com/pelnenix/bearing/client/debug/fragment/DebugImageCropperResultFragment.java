package com.pelnenix.bearing.client.debug.fragment;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Result of the image cropper prototype (nx://imageCropperResult): shows the image given in the
 * argument {@link DebugImageCropperPrototype#ARG_IMAGE_URI}.
 */
public class DebugImageCropperResultFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        String image = getArguments() != null ? getArguments().getString(DebugImageCropperPrototype.ARG_IMAGE_URI) : null;
        if (image == null) {
            addText(column, "No image.");
            return;
        }
        addText(column, image);
        ImageView imageView = new ImageView(column.getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageURI(Uri.parse(image));
        column.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
