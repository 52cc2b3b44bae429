/*
 * Holds the source image as a Uri that survives recreation through the instance state. It decodes
 * the image again every time the screen is drawn or a crop is made. Picking goes out through
 * ACTION_GET_CONTENT and comes back in onActivityResult, which stores the Uri and redraws. A crop
 * cuts the largest centred frame of the wanted ratio, writes it as PNG into the image_cropper
 * cache folder under a time-based name, and starts the result screen from its nx URL with the
 * file's Uri as an extra.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image cropper prototype (nx://imageCropperPrototype): crops an image (one picked from the device,
 * else the default avatar) to a square or a 16:9 frame around its centre, saves the crop in the
 * cache and shows it in the result screen (nx://imageCropperResult, argument {@value #ARG_IMAGE_URI}).
 */
public class DebugImageCropperPrototype extends BaseDebugFragment {
    public static final String ARG_IMAGE_URI = "imageUri";
    private static final String STATE_SOURCE = "source";
    /**
     * Request code matched against the pick result in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 7301;

    /** The picked image, or null for the default avatar. */
    @Nullable
    private Uri source;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the Uri string is saved, so after recreation the image is read again from its
        // source.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SOURCE) != null) {
            source = Uri.parse(savedInstanceState.getString(STATE_SOURCE));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (source != null) {
            outState.putString(STATE_SOURCE, source.toString());
        }
    }

    @Override
    protected void fill(@NonNull LinearLayout column) {
        ImageView preview = new ImageView(column.getContext());
        preview.setAdjustViewBounds(true);
        Bitmap image = loadSource();
        if (image != null) {
            preview.setImageBitmap(image);
        }
        // The preview has a fixed height of 200 dp whatever the image size.
        column.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));
        addButton(column, getString(R.string.debug_pick_image), v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            try {
                // If no app can pick an image, starting the intent throws, and the failure is
                // shown as a toast instead.
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(requireContext(), R.string.debug_image_cropper_no_picker, Toast.LENGTH_SHORT).show();
            }
        });
        addButton(column, getString(R.string.debug_image_cropper_square), v -> crop(1, 1));
        addButton(column, getString(R.string.debug_image_cropper_wide), v -> crop(16, 9));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result keeps the previous source.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        source = data.getData();
        refresh();
    }

    /**
     * Cuts the largest widthRatio:heightRatio frame around the image's centre and opens the result.
     */
    private void crop(int widthRatio, int heightRatio) {
        // Decoded again from the source rather than taken from the preview.
        Bitmap image = loadSource();
        if (image == null) {
            Toast.makeText(requireContext(), R.string.debug_image_cropper_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        int width = image.getWidth();
        // Starts from the full width; integer division rounds down. Example: a 1200×800 image at
        // 16:9 gives height 675, which fits. At 1:1 the height would be 1200, which exceeds 800,
        // so height and width both become 800 and the cut starts at x=200, y=0.
        int height = width * heightRatio / widthRatio;
        if (height > image.getHeight()) {
            height = image.getHeight();
            width = height * widthRatio / heightRatio;
        }
        // Math.max(1, …) keeps each size at least one pixel, because createBitmap rejects zero.
        // For example, a 1-pixel-wide image at 16:9 computes height 0.
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));

        File directory = new File(requireContext().getCacheDir(), "image_cropper");
        // A millisecond timestamp keeps a new crop from overwriting earlier ones.
        File file = new File(directory, "crop_" + System.currentTimeMillis() + ".png");
        // Creates the folder on first use and shows the failure toast if that fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Toast.makeText(requireContext(), R.string.debug_image_cropper_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(requireContext(), R.string.debug_image_cropper_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null intent means nothing is started, and the file stays in the cache.
        Intent result = new IntentBuilder().buildBaseActivityIntentFromNxUrl(requireContext(),
                "nx://" + getString(R.string.cc_data_host_debug_image_cropper_prototype_result));
        if (result != null) {
            // Passes a file Uri string, which the result screen parses and opens through the
            // content resolver.
            result.putExtra(ARG_IMAGE_URI, Uri.fromFile(file).toString());
            startActivity(result);
        }
    }

    @Nullable
    private Bitmap loadSource() {
        if (source == null) {
            // With no picked image, the bundled default avatar is decoded.
            return BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar);
        }
        try (InputStream in = requireContext().getContentResolver().openInputStream(source)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
