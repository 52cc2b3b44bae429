/*
 * Exposes the four views of event_lockup_layout (container, image, title and sub-text) and keeps
 * the image URL, title and sub-text strings that the Impl subclass binds into them. Callers create
 * it through the inflate or bind factories, which use R.layout.event_lockup_layout and return the
 * subclass instance, and then set the strings through the abstract setters. The getters return the
 * stored strings at once, even before the views have been updated on the next binding pass.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Views of event_lockup_layout; the Impl subclass binds its variables to them.
 */
public abstract class EventLockupLayoutBinding extends ViewDataBinding {

    /**
     * Outer container, which the subclass takes from slot 0 of its binding array.
     */
    @NonNull
    public final android.widget.LinearLayout eventLockup;

    /**
     * Shown only when an image URL is set; otherwise the subclass hides it with GONE.
     */
    @NonNull
    public final android.widget.ImageView eventLockupImage;

    @NonNull
    public final android.widget.TextView eventLockupTitle;

    @NonNull
    public final android.widget.TextView eventLockupSubText;

    /**
     * Backing field for getImageUrl. A null or empty value leaves the image hidden and not loaded.
     */
    @Bindable
    protected java.lang.String mImageUrl;

    @Bindable
    protected java.lang.String mTitle;

    @Bindable
    protected java.lang.String mSubText;

    /**
     * Receives views already found and cast. _localFieldCount is the number of observable fields
     * the subclass tracks, and the subclass passes 0.
     */
    protected EventLockupLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout eventLockup
        , android.widget.ImageView eventLockupImage
        , android.widget.TextView eventLockupTitle
        , android.widget.TextView eventLockupSubText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.eventLockup = eventLockup;
        this.eventLockupImage = eventLockupImage;
        this.eventLockupTitle = eventLockupTitle;
        this.eventLockupSubText = eventLockupSubText;
    }

    public abstract void setImageUrl(@Nullable java.lang.String imageUrl);

    @Nullable
    public java.lang.String getImageUrl() {
        return mImageUrl;
    }

    public abstract void setTitle(@Nullable java.lang.String title);

    @Nullable
    public java.lang.String getTitle() {
        return mTitle;
    }

    public abstract void setSubText(@Nullable java.lang.String subText);

    @Nullable
    public java.lang.String getSubText() {
        return mSubText;
    }

    @NonNull
    public static EventLockupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Attaches the inflated view to root only when attachToRoot is true. root may be null, and
        // then no layout params from a parent are applied.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventLockupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<EventLockupLayoutBinding>inflateInternal(inflater, R.layout.event_lockup_layout, root, attachToRoot, component);
    }

    @NonNull
    public static EventLockupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EventLockupLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<EventLockupLayoutBinding>inflateInternal(inflater, R.layout.event_lockup_layout, null, false, component);
    }

    /**
     * For a view already inflated from event_lockup_layout, with the default component supplied as
     * in inflate.
     */
    public static EventLockupLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EventLockupLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        return (EventLockupLayoutBinding)bind(component, view, R.layout.event_lockup_layout);
    }
}
