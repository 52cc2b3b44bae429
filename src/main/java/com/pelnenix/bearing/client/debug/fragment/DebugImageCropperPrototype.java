package com.pelnenix.bearing.client.debug.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Image cropper prototype (nx://imageCropperPrototype): picks an image and shows it in the result
 * screen (nx://imageCropperResult, argument {@value #ARG_IMAGE_URI}).
 */
public class DebugImageCropperPrototype extends BaseDebugFragment {
    public static final String ARG_IMAGE_URI = "imageUri";
    private static final int REQUEST_PICK_IMAGE = 7301;

    @Override
    protected void fill(@NonNull LinearLayout column) {
        addButton(column, getString(R.string.debug_pick_image), v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri image = data.getData();
        Intent result = new IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(),
                "nx://" + getString(R.string.cc_data_host_debug_image_cropper_prototype_result));
        if (result != null) {
            result.putExtra(ARG_IMAGE_URI, image.toString());
            startActivity(result);
        }
    }
}
