/*
 * Holds the picked photo's Uri and its thumbnail for the photo part of the post screen. Setting
 * the Uri derives the thumbnail and refreshes the bound image, the photo-box visibility and the
 * thumbnail.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelnenix.bearing.client.util.BitmapTransformer;

public class SocialPostPhotoFragmentViewModel extends BaseObservable {

    private Uri uri;
    private Bitmap thumbnail;


    @Bindable
    public int getImageVisibility() {
        // Image and photo box are opposites: a null uri hides the image and shows the box for
        // picking a photo.
        return (uri == null) ? View.GONE : View.VISIBLE;
    }

    @Bindable
    public int getPhotoBoxVisibility() {
        return (uri == null) ? View.VISIBLE : View.GONE;
    }

    @Bindable
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        this.thumbnail = BitmapTransformer.getThumbnail(uri);
        // data binding property ids of the photo properties
        notifyPropertyChanged(49);
        notifyPropertyChanged(25);
        notifyPropertyChanged(37);
    }

    public boolean hasPhoto() {
        return getUri() != null;
    }
}
