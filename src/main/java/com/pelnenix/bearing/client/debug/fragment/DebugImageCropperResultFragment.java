/*
 * Reads the image Uri string from the arguments, opens it through the content resolver and decodes
 * it. On success it shows the pixel size and the image at full width; otherwise it shows a single
 * message.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Result of the image cropper prototype (nx://imageCropperResult): shows the cropped image given in
 * the argument {@link DebugImageCropperPrototype#ARG_IMAGE_URI} and its size.
 */
public class DebugImageCropperResultFragment extends BaseDebugFragment {

    @Override
    protected void fill(@NonNull LinearLayout column) {
        // Missing arguments and a missing key both lead to the no-image message.
        String image = getArguments() != null ? getArguments().getString(DebugImageCropperPrototype.ARG_IMAGE_URI) : null;
        if (image == null) {
            addText(column, getString(R.string.debug_image_cropper_no_image));
            return;
        }
        Bitmap bitmap;
        try (InputStream in = requireContext().getContentResolver().openInputStream(Uri.parse(image))) {
            // The try block closes the stream after decoding.
            bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | SecurityException e) {
            // An unreadable or inaccessible Uri ends the same way as a missing argument.
            bitmap = null;
        }
        if (bitmap == null) {
            addText(column, getString(R.string.debug_image_cropper_no_image));
            return;
        }
        addText(column, getString(R.string.debug_image_cropper_size, bitmap.getWidth(), bitmap.getHeight()));
        ImageView imageView = new ImageView(column.getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
        column.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
