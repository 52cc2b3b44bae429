/*
 * Binds a single organization main-section row from one OrganizationDetailMainSection that is
 * fixed in the constructor. The row holds an optional embedded video, a main image, a location
 * button, a title and an optional note/bookmark bar. bindViewHolder fills each part in turn and
 * keeps the last loaded image URL in prevOrgImageURL, which lasts across bind calls, so a rebind
 * with the same URL starts no new load. Clicks on the location open a map intent, and clicks on
 * note or bookmark go to the section's detail callback with index 0 or 1.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.eventguide.detail.EmbeddedVideoHelper;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledConstraintLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.glide.TintableTarget;

/**
 * @intent data binding for organization detail main section
 */
public class OrganizationMainSectionDataBinder extends RecyclerViewDataBinder<OrganizationMainSectionDataBinder.ViewHolder> {

    /**
     * Final and set once; every bind and every click listener reads this same section object.
     */
    private final OrganizationDetailMainSection data;
    /**
     * Last image URL passed to ImageLoader, or null before the first load. Binding twice with the
     * same URL, for example "a.png", loads it only once.
     */
    private String prevOrgImageURL;

    public OrganizationMainSectionDataBinder(@NonNull RecyclerViewDataBindAdapter dataBindAdapter, @NonNull OrganizationDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @NonNull
    @Override
    public OrganizationMainSectionDataBinder.ViewHolder newViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_organization_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(OrganizationMainSectionDataBinder.ViewHolder holder, int position) {
        // If data is null nothing is bound, and the row's views keep whatever state they already
        // had.
        if (data == null) {
            return;
        }

        String embeddedVideoURL = data.getVideoUrl();

        // The video is set up only when all three checks pass: the URL is non-empty, the
        // "embedded_video" feature is on, and EmbeddedVideoHelper reports no embedded video loaded
        // yet. Because of the last check, a rebind does not set the video up again.
        if (!TextUtils.isEmpty(embeddedVideoURL) && ApplicationSettings.isFeatureEnabled("embedded_video")
                && !EmbeddedVideoHelper.isEmbeddedVideoLoaded()) {
            // The helper gets the container, the progress bar, the WebView and the offline view,
            // plus the "organizations" string and the organization oid.
            EmbeddedVideoHelper.setupEmbeddedVideo(embeddedVideoURL, holder.videoLayout, holder.embeddedVideoProgress,
                    holder.embeddedVideo, holder.embeddedVideoOffline, "organizations",
                    data.getOid());
        }

        //Main image
        if (TextUtils.isEmpty(data.getImageUrl()) || (prevOrgImageURL != null && prevOrgImageURL.equals(data.getImageUrl()))) {
            // Reached when the URL is empty or equals prevOrgImageURL. Only the empty case hides
            // the image; an unchanged URL leaves the image already loaded in place.
            if (TextUtils.isEmpty(data.getImageUrl()))
                holder.mainImage.setVisibility(View.GONE);
        } else {
            // The URL is recorded before the load starts, so the next bind with the same URL takes
            // the branch above.
            prevOrgImageURL = data.getImageUrl();
            holder.mainImage.setVisibility(View.VISIBLE);
            // Double-brace initialisation builds an anonymous Options subclass with fitCenter and
            // crossFade turned on.
            final ImageLoader.Options options = new ImageLoader.Options() {{
                fitCenter = true;
                crossFade = true;
            }};
            // The image is loaded into the layout's inner ImageView through a TintableTarget that
            // is given the medium grey colour.
            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(), options);
        }

        //Location button (text being what location it is)
        if (!TextUtils.isEmpty(data.getLocationName())) {
            // The location name is the button text. The button is enabled and clickable only when
            // a location oid is present as well; with no name at all, the button's parent view is
            // hidden.
            holder.locationButton.setText(data.getLocationName());
            if (!TextUtils.isEmpty(data.getLocationOid())) {
                holder.locationButton.setEnabled(true);
                holder.locationButton.setStyledDrawableStart(R.color.list_section_header_text);
                // The map URL is built on each click from the location oid, with null for the map
                // oid, and turned into an activity intent.
                holder.locationButton.setOnClickListener(view -> {
                    Context context = view.getContext();
                    // If the view has no context there is nothing to start the activity from, so
                    // the click is ignored.
                    if (context == null) {
                        return;
                    }
                    IntentBuilder intentBuilder = new IntentBuilder();
                    String mapUrl = NavigatorUrl.detailMapUrlWithMapOidAndLocationOids(null, data.getLocationOid());
                    Intent mapIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), mapUrl);

                    // On Android, startActivity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK, otherwise the call fails.
                    if (!(context instanceof Activity)) { //If we're not holding an activity context, then start the activity in its own task
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(mapIntent);
                });
            } else {
                // A name with no oid gives a disabled look: grey icon and text, a white background
                // set both as the styled colour and as the tint list, and a bordered background on
                // the parent.
                Context context = holder.itemView.getContext();
                holder.locationButton.setEnabled(false);
                holder.locationButton.setStyledDrawableStart(R.color.cc_medium_grey);
                ((View) holder.locationButton.getParent()).setBackgroundResource(R.drawable.bordered_rectangle_dark);
                holder.locationButton.setStyledBackgroundColor(R.color.cc_white);
                ViewCompat.setBackgroundTintList(holder.locationButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.cc_white)));
                holder.locationButton.setTextColor(ContextCompat.getColor(context, R.color.cc_medium_grey));
            }
        } else {
            ((View) holder.locationButton.getParent()).setVisibility(View.GONE);
        }

        //Title
        setupTextView(holder.name, data.getName());

        //Button bar for note & bookmark
        setupButtonBar(holder);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing value hides the view instead of
     * showing blank text.
     */
    private void setupTextView(TextView holder, String title) {
        if (!TextUtils.isEmpty(title)) {
            holder.setVisibility(View.VISIBLE);
            holder.setText(title);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * A new OpenedEvent is made on every bind to read the my-stuff setting. When it is off, the
     * bar and divider are hidden and the buttons are not configured.
     */
    private void setupButtonBar(ViewHolder holder) {
        OpenedEvent openedEvent = new OpenedEvent();
        if (openedEvent.isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.buttonBar.setVisibility(View.VISIBLE);

            setupButtonBarNote(holder.noteButton);
            setupButtonBarBookmark(holder.bookmarkButton);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.buttonBar.setVisibility(View.GONE);
        }
    }

    /**
     * The toggle reflects data.hasNote(). The callback is read at click time, so one set after
     * binding is still used, and a null callback makes the click do nothing.
     */
    private void setupButtonBarNote(@NonNull StyledCustomToggleButton noteButton) {
        noteButton.setCheckedState(data.hasNote());
        DetailButtonUtil.setDetailButtonText(noteButton, DetailButtonUtil.DetailButtonType.NOTE);
        noteButton.setOnClickListener(view -> {
            BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
            if (mainCallback != null) {
                mainCallback.bottomButtonClicked(0);
            }
        });
    }

    /**
     * Same pattern as the note button, but the toggle reflects isBookmarked() and the callback
     * receives index 1.
     */
    private void setupButtonBarBookmark(@NonNull StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());
        DetailButtonUtil.setDetailButtonText(bookmarkButton, DetailButtonUtil.DetailButtonType.BOOKMARK);
        bookmarkButton.setOnClickListener(view -> {
            BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
            if (mainCallback != null) {
                mainCallback.bottomButtonClicked(1);
            }
        });
    }

    @Override
    public int getItemCount() {
        // This binder always reports exactly one item.
        return 1;
    }

    /**
     * Looks up every child view once per inflated row. The note and bookmark buttons use the
     * shared basic-detail button-bar ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        StyledConstraintLayout videoLayout;
        WebView embeddedVideo;
        ProgressBar embeddedVideoProgress;
        LinearLayout embeddedVideoOffline;
        PendingImageLayout mainImage;
        StyledMaterialButton locationButton;
        TextView name;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton bookmarkButton;
        public View divider, buttonBar;

        public ViewHolder(View itemView) {
            super(itemView);

            videoLayout = itemView.findViewById(R.id.view_organization_detail_main_video);
            embeddedVideo = itemView.findViewById(R.id.detail_main_video_webview);
            embeddedVideoProgress = itemView.findViewById(R.id.detail_main_video_progress);
            embeddedVideoOffline = itemView.findViewById(R.id.detail_main_video_empty_state);
            mainImage = itemView.findViewById(R.id.view_organization_detail_main_image);
            locationButton = itemView.findViewById(R.id.view_organization_detail_main_location_button);
            name = itemView.findViewById(R.id.view_organization_detail_main_title);
            noteButton = itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            divider = itemView.findViewById(R.id.view_organization_detail_main_divider);
            buttonBar = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
        }

    }

}
