/*
 * Displays one image scaled to fit. onCreateView builds a bare ImageView in code, and
 * onViewCreated finds it and hands the URL from getImageUrl to ImageLoader. The asset argument
 * takes precedence over the plain URL argument, and with neither nothing is loaded.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * Shows one image filling the screen: the asset handed in under "asset" or the URL under
 * "imageUrl", in the ImageView with id full_screen_image of the layout.
 */
public class FullScreenImageFragment extends Fragment {

    public static final String ARG_ASSET = "asset";
    public static final String ARG_IMAGE_URL = "imageUrl";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        // The id lets onViewCreated find the image even when the returned view is not the
        // ImageView itself.
        imageView.setId(R.id.full_screen_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = view instanceof ImageView ? (ImageView) view : view.findViewById(R.id.full_screen_image);
        String url = getImageUrl();
        // A null or empty URL leaves the view blank instead of calling the loader.
        if (imageView != null && !TextUtils.isEmpty(url)) {
            ImageLoader.loadImage(imageView, url);
        }
    }

    @Nullable
    protected String getImageUrl() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        Asset asset = args.getParcelable(ARG_ASSET);
        // An asset here wins even when a URL argument is also set; its asset URL is returned as
        // is, possibly null.
        if (asset != null) {
            return asset.getAssetUrl();
        }
        return args.getString(ARG_IMAGE_URL);
    }
}
