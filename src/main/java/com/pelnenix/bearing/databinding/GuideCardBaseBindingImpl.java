/*
 * Binds one GuideCard into the card frame. The header and footer texts are set and hidden when
 * empty, and a tap on the footer calls the card's onFooterClick. setCard marks mDirtyFlags and
 * requests a rebind. executeBindings reads and clears the flags, writes the texts on any change,
 * and attaches the footer listener only on a full pass. The single listener mCallback1 calls back
 * into _internalCallbackOnClick with source id 1, which reads the current mCard at tap time.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;

/**
 * Binds a GuideCard to the card frame: header, footer (a tap runs the card's footer action); the card's contents are added to cardContent by the adapter.
 */
public class GuideCardBaseBindingImpl extends GuideCardBaseBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // card_content has no bound expression, so it is found by id and stored in slot 2 of the
        // binding array, which matches the cast in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.card_content, 2);
    }
    // views
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = -1L;

    public GuideCardBaseBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private GuideCardBaseBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        this.cardContainer.setTag(null);
        this.cardHeader.setTag(null);
        this.cardFooter.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit, and the card bit is 0x1, so the mask 0x3 below
                // catches either.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 7, the id setCard notifies, is accepted. A value that is not a GuideCard throws
        // ClassCastException.
        if (7 == variableId) {
            setCard((com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCard(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard Card) {
        this.mCard = Card;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard card = mCard;

        if ((dirtyFlags & 0x3L) != 0) {
            // A null card gives null header and footer texts, which the empty checks below turn
            // into GONE.
            java.lang.String cardHeaderText = card != null ? card.getHeader() : null;
            java.lang.String cardFooterText = card != null ? card.getFooter() : null;
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardHeader, cardHeaderText);
            this.cardHeader.setVisibility(android.text.TextUtils.isEmpty(cardHeaderText) ? View.GONE : View.VISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardFooter, cardFooterText);
            this.cardFooter.setVisibility(android.text.TextUtils.isEmpty(cardFooterText) ? View.GONE : View.VISIBLE);
        }
        // listeners are set on a full rebind; they read the variables when clicked
        if ((dirtyFlags & 0x2L) != 0) {
            // Only the 0x2 bit attaches the listener. For example, setCard alone gives dirtyFlags
            // 0x1, so the texts refresh and the listener from the first pass stays in place.
            this.cardFooter.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // Reads mCard at tap time rather than a value captured at bind time, so the latest
                // card handles the click. With no card, the tap is ignored.
                com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard card = mCard;
                if (card != null) {
                    card.onFooterClick(callbackArg_0);
                }
                break;
            }
        }
    }
}
