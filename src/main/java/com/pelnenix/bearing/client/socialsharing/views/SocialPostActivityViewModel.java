/*
 * Backs the post screen through data binding. It keeps the text, the photo fragment's view model
 * and the target entity, and derives the remaining character count, its color, and the submit
 * button's state and colors. Changes to the text or photo state fire property-change notifications
 * so the bound views refresh. On submit it builds a SharedItem, hands it to SocialSharingHandler
 * with a callback, tracks an analytics fact and finishes the hosting activity.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCUserActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.cvent.analytics.CoreAnalyticsFact;

public class SocialPostActivityViewModel extends BaseObservable {

    private SocialPostPhotoFragmentViewModel fragmentViewModel;
    private String text;
    private int charCountLimit;
    private String entityTableName;
    private String entityOid;
    private String metricsContext;


    public SocialPostActivityViewModel(int charCountLimit, String metricsContext) {
        this.charCountLimit = charCountLimit;
        this.metricsContext = metricsContext;
    }

    public void onShareButtonClicked(Context context) {
        // The share is started before the activity is finished.
        this.share(metricsContext);

        // walk up the context to find and finish() its owner Activity
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void share(String metricsContext) {
        // getFragmentViewModel() may be null when no photo state was ever reported, which counts
        // as no photo.
        SocialPostCallback callback = new SocialPostCallback(
                getFragmentViewModel() != null && getFragmentViewModel().hasPhoto());
        SocialSharingHandler sharingHandler = new SocialSharingHandler();
        sharingHandler.share(getSharedItem(), callback, metricsContext);

        // Builds a fresh SharedItem just to read the entity oid for the analytics fact.
        CCAnalyticsExtentions.trackFact(() -> (CoreAnalyticsFact) new CCUserActionFact("share", "post", "post", "list",
                getSharedItem().getEntityOid(), null, null));
    }

    public SharedItem getSharedItem() {
        // Every post targets only the COMPASS network, uppercased with the server locale.
        SocialNetworkSelectionHandler socialNetworkSelection = new SocialNetworkSelectionHandler();
        socialNetworkSelection.addNetwork(SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE));

        SharedItem sharedItem;
        // With a photo the item is a PHOTO share carrying the photo Uri; otherwise it is an ENTITY
        // share.
        if (hasPhoto()) {
            sharedItem = SharedItem.build(CompassItem.ShareType.PHOTO);
            sharedItem.setImagePath(getPhotoUri());
            sharedItem.setImageThumbnail(getThumbnail());
        } else {
            sharedItem = SharedItem.build(CompassItem.ShareType.ENTITY);
        }

        sharedItem.setSocialNetworkSelection(socialNetworkSelection);
        sharedItem.setMessage(getText());
        // Set after build so the entity fields apply to both share types.
        sharedItem.setEntityTableName(entityTableName);
        sharedItem.setEntityOid(entityOid);
        return sharedItem;
    }

    public void setFragmentViewModel(SocialPostPhotoFragmentViewModel fragmentViewModel) {
        this.fragmentViewModel = fragmentViewModel;
        // Photo state feeds isSubmitButtonEnabled, so the button properties are refreshed.
        notifySubmitButtonChanged();
    }

    public SocialPostPhotoFragmentViewModel getFragmentViewModel() {
        return fragmentViewModel;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // TextUtils.equals handles null, so setting the same text again, or null twice, sends no
        // notifications.
        if (!TextUtils.equals(text, this.text)) {
            this.text = text;
            notifyCharCountChanged();
            notifySubmitButtonChanged();
        }
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    @Bindable
    public int getCharCountTextColor() {
        // Grey while within the limit, red once over it; a count of exactly 0 stays grey.
        return getCharCount() >= 0 ? R.color.cc_medium_dark_grey : R.color.cc_error_red;
    }

    @Bindable
    public boolean isSubmitButtonEnabled() {
        // Enabled with text or a photo, as long as the text fits. With a limit of 280 and no
        // photo, empty text gives disabled and 10 characters give enabled. 281 characters give a
        // count of -1 and disabled, even with a photo.
        return (hasText() || hasPhoto()) && !textExceedsLimit();
    }

    @Bindable
    public int getSubmitButtonBackgroundColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_base : R.color.session_detail_checkin_disabled;
    }

    @Bindable
    public int getSubmitButtonTextColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_text : R.color.session_detail_checked_in_text;
    }

    private Uri getPhotoUri() {
        // Only reached after hasPhoto is true, so fragmentViewModel is non-null here.
        return fragmentViewModel.getUri();
    }

    private Bitmap getThumbnail() {
        return fragmentViewModel.getThumbnail();
    }

    private boolean hasPhoto() {
        return fragmentViewModel != null && fragmentViewModel.getUri() != null;
    }

    private boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    @Bindable
    public int getCharCount() {
        // Remaining characters are the limit minus the length, negative when over. Null text
        // counts as length 0, so a limit of 280 gives 280.
        int length = text != null ? text.length() : 0;

        return charCountLimit - length;
    }

    private boolean textExceedsLimit() {
        return getCharCount() < 0;
    }


    // data binding property ids of the char count properties
    private void notifyCharCountChanged() {
        notifyPropertyChanged(8);
        notifyPropertyChanged(9);
    }

    // data binding property ids of the submit button properties
    private void notifySubmitButtonChanged() {
        notifyPropertyChanged(44);
        notifyPropertyChanged(45);
        notifyPropertyChanged(46);
    }
}
