/*
 * Declares the guide screen views that callers reach directly, including the nested binding of the
 * collapsed quick-links block, plus the bound GuideViewModel. Instances come either from inflate,
 * which builds the nax_guide_layout view tree, or from bind, which attaches to a view tree already
 * inflated from that layout. The concrete subclass sets the view model and pushes its values into
 * the views.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;
import com.pelnenix.view.StyledLinearLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public abstract class NaxGuideLayoutBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout appbarExpandedContent;

    @NonNull
    public final CoordinatorLayout mainContent;

    /**
     * A binding of its own for the included quick-links layout, so its inner views are reached
     * through it rather than through this class.
     */
    @NonNull
    public final QuickLinksLayoutBinding quickLinksCollapsed;

    @NonNull
    public final Toolbar quickLinksToolbar;

    @NonNull
    public final RecyclerView recyclerView;

    @Bindable
    protected GuideViewModel mViewModel;

    /**
     * The views arrive in the subclass's mapped order; _localFieldCount is how many observables it
     * watches.
     */
    protected NaxGuideLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appbar
        , LinearLayout appbarExpandedContent
        , StyledLinearLayout collapsedContent
        , CollapsingToolbarLayout collapsingToolbar
        , CoordinatorLayout mainContent
        , QuickLinksLayoutBinding quickLinksCollapsed
        , Toolbar quickLinksToolbar
        , RecyclerView recyclerView
        , LinearLayout snackbarHolder
        , SwipeRefreshLayout swipeRefreshLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appbarExpandedContent = appbarExpandedContent;
        this.mainContent = mainContent;
        this.quickLinksCollapsed = quickLinksCollapsed;
        this.quickLinksToolbar = quickLinksToolbar;
        this.recyclerView = recyclerView;
    }

    public abstract void setViewModel(@Nullable GuideViewModel viewModel);


    @NonNull
    public static NaxGuideLayoutBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Only the default-component form is offered, so the binding component is whatever
        // DataBindingUtil holds for the app.
        return ViewDataBinding.<NaxGuideLayoutBinding>inflateInternal(inflater, com.pelnenix.bearing.R.layout.nax_guide_layout, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    /**
     * The layout id tells the base bind which binding to build for the view, and the cast assumes
     * that view was inflated from nax_guide_layout.
     */
    public static NaxGuideLayoutBinding bind(@NonNull View view) {
        return (NaxGuideLayoutBinding) bind(androidx.databinding.DataBindingUtil.getDefaultComponent(), view, com.pelnenix.bearing.R.layout.nax_guide_layout);
    }
}
