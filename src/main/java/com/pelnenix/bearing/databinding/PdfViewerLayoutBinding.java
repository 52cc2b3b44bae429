/*
 * Gives typed access to the page list and progress bar of pdf_viewer_layout, and provides factory
 * methods that inflate or bind that layout. Each inflate or bind overload without a component
 * argument passes DataBindingUtil.getDefaultComponent() to its deprecated twin. That twin hands
 * the layout id to ViewDataBinding, which returns the concrete subclass created for this layout.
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
 * Views of pdf_viewer_layout; the Impl subclass binds its variables to them.
 */
public abstract class PdfViewerLayoutBinding extends ViewDataBinding {

    @NonNull
    public final androidx.recyclerview.widget.RecyclerView pdfPages;

    @NonNull
    public final android.widget.ProgressBar pdfProgress;

    /**
     * Receives the views the subclass has already located. _localFieldCount is the number of
     * observable slots the subclass watches; the subclass passes zero for this layout.
     */
    protected PdfViewerLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView pdfPages
        , android.widget.ProgressBar pdfProgress
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.pdfPages = pdfPages;
        this.pdfProgress = pdfProgress;
    }

    @NonNull
    public static PdfViewerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root supplies layout parameters and, when attachToRoot is true, also becomes the parent
        // of the inflated view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PdfViewerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<PdfViewerLayoutBinding>inflateInternal(inflater, R.layout.pdf_viewer_layout, root, attachToRoot, component);
    }

    @NonNull
    public static PdfViewerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PdfViewerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the inflated root is detached and gets no layout parameters from a
        // container, so the caller must add it itself.
        return ViewDataBinding.<PdfViewerLayoutBinding>inflateInternal(inflater, R.layout.pdf_viewer_layout, null, false, component);
    }

    public static PdfViewerLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PdfViewerLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of a pdf_viewer_layout inflation, because the result is cast
        // to this type.
        return (PdfViewerLayoutBinding)bind(component, view, R.layout.pdf_viewer_layout);
    }
}
