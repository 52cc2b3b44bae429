/*
 * Shows one session's detail screen as a single RecyclerView whose rows come from an ordered list
 * of data binders. buildOtherObjects assembles those binders from section data cached in a
 * SessionViewModel, and onFinishFetchingAllRelatedObjects attaches the adapter and starts the live
 * Q&A and user-photo loads. Network results, schedule changes and visibility checks come back as
 * local broadcasts. A receiver registered from onStart to onStop handles them by updating the
 * cached data and redrawing rows. Taking and sharing a photo runs as a chain: visibility check,
 * camera, onActivityResult, onResume, second visibility check, share dialog.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.VisibilityRequirements;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SimpleTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.SessionViewModel;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragmentKt;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.EmbeddedVideo;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.SyncObjectKt;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.VirtualRoom;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.cvent.oss.android.util.ThreadUtil;
import com.google.android.material.snackbar.Snackbar;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a Session, supplied through the ShareableDetailFragment base, to the list. It also
 * receives the main section's button and rating callbacks and the result of optional-login
 * dialogs.
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements SessionDetailMainCallback, DetailOptionallyLoginCallback {
    private static final String TAG = SessionDetailFragment.class.getSimpleName();

    /**
     * Built by buildOtherObjects and attached in onFinishFetchingAllRelatedObjects. It is null
     * until the first build, so the receiver, the observer and most result handlers check it
     * before redrawing.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Assigned only once the view exists in onFinishFetchingAllRelatedObjects, so it is null
     * before that and onPause has to guard against it.
     */
    private RecyclerView recyclerView;
    /**
     * A new receiver is made on every onStart and cleared on onStop, so each start registers
     * exactly one fresh instance.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Refreshes the whole list when the selected event's content URI reports a change; registered
     * alongside the broadcast receiver.
     */
    private ContentObserver contentObserver;
    private BookmarkHelper bookmarkHelper;
    /**
     * Holds the most recent user-photo fetch started by fetchUserGeneratedPhotos; each forced or
     * first fetch replaces it.
     */
    private SessionUserPhotosFetcher photosFetcher;
    /**
     * This header and the Q&A binder below exist only when the live_qa feature is on. The header
     * starts with empty text and gets its title in updateLiveQAState.
     */
    private SectionHeaderDataBinder liveQASectionHeaderBinder;
    private LiveQADataBinder liveQaDataBinder;
    /**
     * Set only when the photo section is added, so loading and photo updates are skipped when the
     * section is hidden.
     */
    private SessionPhotoDataBinder photoDataBinder;
    /**
     * Decides in onStart whether viewing this detail counts as a player action; onCreate changes
     * it when the fragment is recreated.
     */
    private GameState gameState;
    /**
     * URI of the photo returned by the camera. It is saved as a string in the bundle so the share
     * dialog still has it if the fragment is recreated while the camera is open.
     */
    private Uri imagePath = null;
    /**
     * Layout-manager scroll state captured in onPause, written to the bundle and reapplied when
     * the list is set up again.
     */
    private Parcelable listState;
    /**
     * Set after a successful camera result and consumed once in onResume, where it starts the
     * visibility check that ends in the share dialog.
     */
    private boolean launchPhotoSharingDialog;

    /**
     * Scoped to this fragment through ViewModelProvider, so cached section lists outlive
     * configuration changes. buildOtherObjects fills each list only while it is still null.
     */
    private SessionViewModel sessionViewModel = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sessionViewModel == null) {
            sessionViewModel = new ViewModelProvider(this).get(SessionViewModel.class);
        }

        // The key matches the one onCreate reads back; a null listState round-trips as null and no
        // scroll position is restored.
        outState.putParcelable("recycler_layout_position", listState);

        // Only a non-null path is written, so onCreate's null check skips the parse when no photo
        // was taken.
        if(imagePath != null){
            outState.putString("imagePath", imagePath.toString());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionViewModel = new ViewModelProvider(this).get(SessionViewModel.class);
        bookmarkHelper = new BookmarkHelper();
        gameState = new GameState();
        // A saved bundle means this is a recreation, so the scroll state and photo URI are
        // restored here before the list or the share flow needs them.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            if (savedInstanceState.getString("imagePath") != null) {
                imagePath = Uri.parse(savedInstanceState.getString("imagePath"));
            }
            gameState.setRegisterPlayerAction(false); //if screen was rotated, don't register player actions
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and its progress bar are looked up from this layout later, in
        // onFinishFetchingAllRelatedObjects, not here.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(recyclerView != null) {
            // Captured on every pause, so the position is current when onSaveInstanceState writes
            // it out.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }


    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        View view = getView();
        // Without a view it returns before recyclerView is assigned, leaving the list fields
        // untouched.
        if (null == view) return;

        recyclerView = view.findViewById(R.id.view_detail_main_recyclerview);

        // This turns off change animations between ViewHolders when dataset changes.
        // Without this, the textviews from the ViewHolders will have an animation between them when updated.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // A new layout manager is set each time, and the saved state is applied to it only after
        // the adapter is attached.
        recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        AccessibilityUtility.removeListIndicator(recyclerView);
        
        if(listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ProgressBar progressBar = view.findViewById(R.id.view_detail_main_progressbar);
        // The spinner is hidden as soon as the list is attached; photo loading is shown separately
        // by the photo binder.
        progressBar.setVisibility(View.GONE);

        // Gated by the same feature flag as the Q&A binders in buildOtherObjects, so no request is
        // made when those binders do not exist.
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            loadLiveQaState();
        }

        // The fetch is not forced, so user photos already loaded in the ViewModel are shown again
        // without a new request.
        if(getDataModel() != null) fetchUserGeneratedPhotos(false);
    }

    @Override
    protected void buildOtherObjects(@Nullable Bundle savedInstanceState) {
        super.buildOtherObjects(savedInstanceState);

        // Without a session nothing is built and the adapter field keeps whatever it held before.
        if(getDataModel() == null) return;

        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        // This local adapter shadows the field until the last line assigns it; every binder
        // receives it in its constructor.
        final RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        LocalizationResIdHelper localizationResIdHelper = new LocalizationResIdHelper(Session.class.getSimpleName().toLowerCase(Locale.US));
        Event currentEvent = Event.getSelectedEvent();

        // Create session main section
        if (sessionViewModel.getRelatedMainData() == null) {
            // Built only once per ViewModel, so a recreated fragment reuses the same main-section
            // object and its flags.
            sessionViewModel.setRelatedMainData(buildMainSection());
        }

        sessionViewModel.getRelatedMainData().setSessionDetailMainCallback(this);
        sessionViewModel.getRelatedMainData().setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));
        // The rating is read only when the event has ratings enabled; otherwise the section gets
        // null.
        sessionViewModel.getRelatedMainData().setUserRating(currentEvent.isRatingEnabled() ? new RatingManager(getTableName(), getOid()).getRating() : null);
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(getDataModel());
        // Worked cases: no schedule item gives ADD_TO_SCHEDULE, an item pending registration also
        // gives ADD_TO_SCHEDULE, and any other status gives REMOVE_FROM_SCHEDULE.
        AvailableAction availableAction = AvailableAction.ADD_TO_SCHEDULE;

        if (scheduleItem != null) {
            availableAction = ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus()) ?
                    AvailableAction.ADD_TO_SCHEDULE : AvailableAction.REMOVE_FROM_SCHEDULE;
        }

        // Starts from the cached button state and is forced off while a registration or
        // unregistration is pending. For example, pending_unregistration yields
        // REMOVE_FROM_SCHEDULE with a disabled button.
        boolean isMyScheduleButtonDisabled = !sessionViewModel.getRelatedMainData().isScheduleButtonEnabled();
        if (scheduleItem != null && (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus()) ||
                ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(scheduleItem.getRegistrationStatus()))) {
            isMyScheduleButtonDisabled = true;
        }

        // The capacity status depends on whether the session is on the schedule, whether the
        // button is disabled, the event's capacity-integration flag and the current user.
        int capacityStatus = getDataModel().getCapacityStatus(availableAction == AvailableAction.REMOVE_FROM_SCHEDULE, isMyScheduleButtonDisabled,
                currentEvent.getSessionCapacityIntegrationEnabled(), User.getInstance());
        boolean isSessionSchedulingEnabled = Session.isSchedulingEnabled(currentEvent.isSessionSchedulingEnabled(), capacityStatus);

        // When scheduling is not enabled for this capacity status, the button offers no action,
        // whichever of add or remove was chosen above.
        availableAction = isSessionSchedulingEnabled ? availableAction : AvailableAction.NO_AVAILABLE_ACTION;

        sessionViewModel.getRelatedMainData().setAvailableScheduleAction(availableAction);
        sessionViewModel.getRelatedMainData().setIsScheduleButtonEnabled(!isMyScheduleButtonDisabled);
        sessionViewModel.getRelatedMainData().setCapacityStatus(capacityStatus);

        // Added first, so the main section is binder 0. Later code relies on this when it redraws
        // item 0 and when it inserts banners at index 1.
        dataBinders.add(new SessionMainSectionDataBinder(adapter, this, sessionViewModel.getRelatedMainData()));

        // Live Q&A section; its header text is set once the state is loaded
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            // Empty header text until an enabled live Q&A state arrives, so the section has no
            // title while the state is unknown or disabled.
            liveQASectionHeaderBinder = new SectionHeaderDataBinder(adapter, "", R.id.sessionDetail_liveQA_title);
            dataBinders.add(liveQASectionHeaderBinder);

            liveQaDataBinder = new LiveQADataBinder(adapter, getOid(), null);
            dataBinders.add(liveQaDataBinder);
        }

        // Description
        if (sessionViewModel.getDescriptionData() == null) {
            sessionViewModel.setDescriptionData(new ExpandableText(getDataModel().getSessionDescription()));
        }

        // The sections below share one pattern: build the data once into the ViewModel, then add a
        // header and a content binder only when that data is not empty.
        if (!TextUtils.isEmpty(sessionViewModel.getDescriptionData().getText())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_description_title),
                    R.id.sessionDetail_description_title));
            dataBinders.add(new DescriptiveTextDataBinder(adapter, sessionViewModel.getDescriptionData()));
        }

        // Presenters
        if (sessionViewModel.getRelatedPresenters() == null) {
            // Cached like the description, so presenters are queried only for the first build of
            // this ViewModel.
            sessionViewModel.setRelatedPresenters(buildPresenters());
        }

        if (!sessionViewModel.getRelatedPresenters().isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_presenters_title),
                    R.id.sessionDetail_presenters_title));
            dataBinders.add(new PresenterDataBinder(adapter, sessionViewModel.getRelatedPresenters()));
        }

        // Polls and Surveys
        if (sessionViewModel.getRelatedTags() == null) {
            sessionViewModel.setRelatedTags(buildTags());
        }

        // Tag names drive the poll and survey lookups; the set drops duplicate names.
        Set<String> tagNamesSet = new HashSet<>(sessionViewModel.getRelatedTags().size());
        for (Tag tag : sessionViewModel.getRelatedTags()) {
            tagNamesSet.add(tag.getName());
        }

        // Must come after the tags are built, since the poll and survey lookups use the tag names
        // gathered above.
        if (sessionViewModel.getRelatedPolls() == null) {
            sessionViewModel.setRelatedPolls(buildPolls(tagNamesSet, currentEvent));
        }

        if (!sessionViewModel.getRelatedPolls().isEmpty()) {
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_live_polls_title),
                    R.id.sessionDetail_livePolls_title);
            dataBinders.add(headerDataBinder);

            // When polls are not available yet, a caption goes between the header and the poll
            // list; testers see a different message from other users.
            if (!getDataModel().isPollAvailable()) {
                String text;
                if (User.getInstance().isPollTester()) {
                    text = getString(R.string.session_detail_live_polls_tester_message);
                } else {
                    text = getString(R.string.session_detail_live_polls_not_available);
                }

                dataBinders.add(new SimpleTextDataBinder(adapter, R.layout.session_detail_header_caption,
                        R.id.session_detail_header_caption, text));
            }

            dataBinders.add(new SurveyPollDataBinder(adapter, sessionViewModel.getRelatedPolls(), getDataModel()));
            // With no selected event, the banner gets an empty event oid.
            String currentEventOid = (currentEvent == null ? "" : currentEvent.getOid());
            final SurveyPollAlertBanner.Builder builder = new SurveyPollAlertBanner.Builder();
            builder.eventOid(currentEventOid);
            builder.sessionOid(getDataModel().getOid());
            // The polls banner gets both a start and an end time; the surveys banner below gets
            // only an end time.
            builder.startDateTime(getDataModel().getStartDatetime());
            builder.endDateTime(getDataModel().getEndDatetime());
            builder.type(0);
            final AlertBannerActions pollsBanner = builder.build();

            if (pollsBanner.shouldDisplay()) {
                // Inserted at index 1, just after the main section, instead of next to the poll
                // list. If the surveys banner is also shown, it is inserted at index 1 later,
                // pushing this one to index 2, so the surveys banner comes first.
                dataBinders.add(1, new AlertBannerDataBinder(adapter, getString(R.string.session_detail_live_polls_call_to_action), new AlertBannerCallback() {
                    @Override
                    public void onBannerClick() {
                        // Reads the adapter field, not the local variable; once the build ends the
                        // field holds this same adapter, and only the field's adapter is attached
                        // to the list. A header that is not found gives NO_POSITION, and the tap
                        // then does nothing, not even logging.
                        final int headerPosition = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        if (headerPosition > RecyclerView.NO_POSITION) {
                            recyclerView.smoothScrollToPosition(headerPosition);

                            final AccessibilityManager manager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (manager != null && manager.isEnabled()) {
                                //Give a delay on accessibility focus so transition scroll will finish
                                ThreadUtil.runOnMainThreadDelayed(() -> sendAccessibilityFocus(headerPosition), 250);
                            }

                            AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL, TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                        }
                    }

                    private void sendAccessibilityFocus(final int headerPosition) {
                        // The delayed call can run after the view is torn down, so a missing list
                        // ends it quietly.
                        if (recyclerView == null) return;

                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(headerPosition);
                        // The holder is null when the header row is not laid out yet; no focus
                        // event is sent then.
                        if (holder != null) {
                            holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        // The banner records its own dismissal before the analytics event is
                        // logged.
                        pollsBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL, TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());
                    }
                }));
            }
        }

        if (sessionViewModel.getRelatedSurveys() == null) {
            sessionViewModel.setRelatedSurveys(buildSurveys(tagNamesSet, currentEvent));
        }

        if (!sessionViewModel.getRelatedSurveys().isEmpty()) {
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_surveys_title),
                    R.id.sessionDetail_surveys_title);
            dataBinders.add(headerDataBinder);
            // Works like the poll block above, without the availability caption or a start time
            // for the banner.
            dataBinders.add(new SurveyPollDataBinder(adapter, sessionViewModel.getRelatedSurveys(), getDataModel()));
            String currentEventOid = (currentEvent == null ? "" : currentEvent.getOid());
            final SurveyPollAlertBanner.Builder builder = new SurveyPollAlertBanner.Builder();
            builder.eventOid(currentEventOid);
            builder.sessionOid(getDataModel().getOid());
            builder.endDateTime(getDataModel().getEndDatetime());
            builder.type(1);
            final AlertBannerActions surveysBanner = builder.build();

            if (surveysBanner.shouldDisplay()) {
                dataBinders.add(1, new AlertBannerDataBinder(adapter, getString(R.string.session_detail_surveys_call_to_action), new AlertBannerCallback() {
                    @Override
                    public void onBannerClick() {
                        // Same lookup as the poll banner: it scrolls to the surveys header through
                        // the adapter field, and only when the header is found.
                        final int headerPosition = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        if (headerPosition > RecyclerView.NO_POSITION) {
                            recyclerView.smoothScrollToPosition(headerPosition);

                            final AccessibilityManager manager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (manager != null && manager.isEnabled()) {
                                //Give a delay on accessibility focus so transition scroll will finish
                                ThreadUtil.runOnMainThreadDelayed(() -> sendAccessibilityFocus(headerPosition), 250);
                            }

                            AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY, TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                        }
                    }

                    private void sendAccessibilityFocus(final int headerPosition) {
                        if (recyclerView == null) return;

                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(headerPosition);
                        if (holder != null) {
                            holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        surveysBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY, TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());

                    }
                }));
            }
        }

        // Subsessions
        if (sessionViewModel.getRelatedSubsessions() == null) {
            // Subsessions and related sessions below use the same row binder and differ only in
            // the session type queried.
            sessionViewModel.setRelatedSubsessions(buildSubsessions());
        }

        if (!sessionViewModel.getRelatedSubsessions().isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_subsessions_title),
                    R.id.sessionDetail_subsessions_title));
            dataBinders.add(new SessionRowDataBinder(adapter, sessionViewModel.getRelatedSubsessions()));
        }

        // Photos

        if (sessionViewModel.getRelatedPhotos() == null || !sessionViewModel.getRelatedPhotos().isPlannerPhotosLoaded()) {
            // Reached when there is no photo model or its planner photos are not loaded. A model
            // created earlier by a photo broadcast is kept along with its user photos and only
            // gains planner photos.
            if (sessionViewModel.getRelatedPhotos() == null) {
                sessionViewModel.setRelatedPhotos(new DetailPhotosModel());
            }

            sessionViewModel.getRelatedPhotos().setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }

        // Set on every build because the ViewModel's photo model outlives this fragment instance,
        // and the callback must point at the current one.
        sessionViewModel.getRelatedPhotos().setSessionDetailMainCallback(this);

        // The section appears when there are planner photos, or, with none, when social sharing
        // and My Stuff are both enabled, leaving room for user photos.
        if (sessionViewModel.getRelatedPhotos().plannerPhotosCount() > 0 || (isSocialSharingEnabledForEvent() && new OpenedEvent().isMyStuffEnabled())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_photos_title), R.id.sessionDetail_photos_title));
            photoDataBinder = new SessionPhotoDataBinder(adapter, sessionViewModel.getRelatedPhotos(), "activities", getOid(), getActivity());
            dataBinders.add(photoDataBinder);
        }

        // Other related activities
        if (sessionViewModel.getRelatedSessions() == null) {
            sessionViewModel.setRelatedSessions(buildRelatedActivities());
        }

        if (!sessionViewModel.getRelatedSessions().isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_related_sessions_title),
                    R.id.sessionDetail_relatedSessions_title));
            dataBinders.add(new SessionRowDataBinder(adapter, sessionViewModel.getRelatedSessions()));
        }

        // Documents
        List<Asset> documents = buildDocuments();
        // Documents are not cached in the ViewModel and are read again on every build.
        if (!documents.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_documents_title), R.id.sessionDetail_documents_title));
            dataBinders.add(new DocsDataBinder(adapter, documents));
        }

        // Tags
        if (sessionViewModel.getRelatedTags() != null && !sessionViewModel.getRelatedTags().isEmpty()) {
            // Tags get no header binder. The base URL carries a %s slot that is filled with each
            // tag's oid.
            dataBinders.add(new TagDataBinder(adapter, sessionViewModel.getRelatedTags(), getSessionTagBaseUrl(), getTableName(), localizationResIdHelper));
        }

        // The binders are handed over in list order, which becomes the row order on screen.
        adapter.addAllBinder(dataBinders);

        // Assigned last, so the field only ever holds a fully built adapter.
        this.adapter = adapter;
    }

    /**
     * Receives the JSON text broadcast by LiveQAStateCallback. isAdded guards getString, which
     * needs an attached fragment. Malformed JSON is logged and dropped, and an
     * IllegalStateException from a detached fragment is logged as a warning.
     */
    private void updateLiveQAState(String liveQAStateData) {
        try {
            if (isAdded()) {
                JSONObject liveQAStateObject = new JSONObject(liveQAStateData);
                final SessionLiveQAState liveQAState = new SessionLiveQAState(liveQAStateObject);

                // A disabled state, or live Q&A off so the binder is null, leaves the empty header
                // and the Q&A rows as they were.
                if (liveQaDataBinder != null && liveQAState.isEnabled()) {
                    liveQaDataBinder.updateLiveQaState(liveQAState);
                    liveQASectionHeaderBinder.setText(getString(R.string.session_detail_live_q_a_title));
                    adapter.notifyDataSetChanged();
                }
            }

        } catch (JSONException e) {
            CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "loadLiveQaState", "Activity might be destroyed - " + e.getMessage());
        }
    }

    private void loadLiveQaState() {
        // The callback is named by class, so the response reaches this fragment only through the
        // liveQAStateChanged broadcast and is missed while the receiver is unregistered.
        CompassHttpClient.getInstance().get(getLiveQaStateUrl(), null, null)
                .dispatch(LiveQAStateCallback.class);
    }

    @NonNull
    private String getLiveQaStateUrl() {
        // The live Q&A state endpoint with this session's oid appended as a path segment.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE);
        uriBuilder.appendPath(getOid());
        return uriBuilder.toString();
    }

    @Override
    protected String getDetailContentTitle() {
        // Null when there is no session yet.
        if (getDataModel() != null) {
            return getDataModel().getName();
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled or failed result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 100 is the request code used by startCameraActivity. The photo URI is kept here,
                // and the share flow continues in onResume.
                case 100:
                    if (getActivity() != null) {
                        launchPhotoSharingDialog = true;
                        imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
                    }
                    break;

                // Shows a short confirmation only when the view still exists.
                case 555:
                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.live_q_a_question_submitted, Snackbar.LENGTH_SHORT).show();
                    }
                    break;

                // 9001 is the request code given to the reminder dialog in bottomButtonClicked.
                // The extra tells whether a reminder was created or updated, and item 0, the main
                // section, is redrawn to show it.
                case 9001:
                    if (getView() == null) {
                        break;
                    }
                    boolean createdOrUpdated = data.getBooleanExtra("CREATED_OR_UPDATED", false);
                    if (sessionViewModel.getRelatedMainData() != null) {
                        sessionViewModel.getRelatedMainData().setHasReminder(createdOrUpdated);
                        if (adapter != null) {
                            adapter.notifyItemChanged(0);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so broadcasts and database changes are handled
        // only while the fragment is started.
        registerBroadcastReceiverAndContentObserver();

        // Counts the view only when gameState still allows it and the host is a GuideActivity.
        if(gameState.shouldRegisterPlayerAction() && getActivity() instanceof GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the check so a later resume does not restart the share flow.
        // The check names visibilitySessionShare, the action the receiver answers by showing the
        // share dialog with imagePath.
        if (launchPhotoSharingDialog) {
            launchPhotoSharingDialog = false;
            VisibilityRequirements.handleCheckAttendeeVisibility(Event.getSelectedEventOid(), "com.pelnenix.visibilitySessionShare", null);
        }
    }

    /**
     * Builds a photo share item tied to this session's table and oid and hands it to the base
     * class's share dialog.
     */
    private void showPhotoShareDialog(Uri imageUri) {
        SharedItem item = new SharedItem();
        item.setEntityTableName(getTableName());
        item.setEntityOid(getOid());
        item.setShareType(CompassItem.ShareType.PHOTO);
        item.setImagePath(imageUri);

        showShareDialog(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops broadcast and database-change handling until the next onStart registers fresh
        // instances.
        unregisterBroadcastReceiverAndContentObserver();
    }

    @NonNull
    private SessionDetailMainSection buildMainSection() {
        Asset activityImageAsset = getDataModel().imageMainAsset();
        Track track = SyncObject.findFirstByOid(Track.class, getDataModel().getTrackOid());
        Session parentSession = SyncObject.findFirstByOid(Session.class, getDataModel().getParentSessionOid());
        // The virtual room is matched by the owning table name and the session oid, not by a
        // direct reference on the session.
        VirtualRoom virtualRoom = SyncObject.findFirstByCriteria(VirtualRoom.class,
                "entity_table_name = ? and entity_record_oid = ?", "activities", getDataModel().getOid());
        EmbeddedVideo embeddedVideo = SyncObjectKt.getRelatedObject(EmbeddedVideo.class, getTableName(), getDataModel().getOid());

        SessionDetailMainSection.Builder roomBuilder = new SessionDetailMainSection.Builder();
        roomBuilder.oid(getDataModel().getOid());
        roomBuilder.tableName("activities");
        roomBuilder.sessionName(getDataModel().getName());
        roomBuilder.time(DateUtility.formatDisplayableStartAndEndDate(getDataModel().getStartDatetime(), getDataModel().getEndDatetime(),
                TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()), true));
        roomBuilder.imageUrl(activityImageAsset != null ? activityImageAsset.getAssetUrl() : null);
        roomBuilder.locationName(getDataModel().getLocationName());
        roomBuilder.locationOid(getDataModel().getLocationOid());
        roomBuilder.webcastUrl(virtualRoom != null ? virtualRoom.getWebcastUrl() : null);
        roomBuilder.webcastCode(virtualRoom != null ? virtualRoom.getAccessCode() : null);
        roomBuilder.webcastTitle(virtualRoom != null ? virtualRoom.getLiveUrlTitle() : null);
        roomBuilder.embeddedVideoUrl(embeddedVideo != null ? embeddedVideo.getEmbeddedUrl() : null);
        roomBuilder.parentName(parentSession != null ? parentSession.getName() : null );
        roomBuilder.parentOid(getDataModel().getParentSessionOid());
        roomBuilder.trackName(track != null ? track.getName() : null);
        roomBuilder.trackColor(track != null ? track.getColor() : null);
        roomBuilder.codeName(getDataModel().getSessionCode());
        roomBuilder.iconName(getDataModel().getIconName());
        roomBuilder.isSubsession(Session.isSubsession(getDataModel()));
        roomBuilder.hasSubsessions(Session.hasSubsessions(getDataModel()));
        // The reminder and bookmark flags are read at build time. Later changes go through
        // setHasReminder and setIsBookmarked on the cached section.
        roomBuilder.hasReminder(Reminder.reminderExistsFor(getDataModel()));
        roomBuilder.isBookmarked(Bookmark.isBookmark(getTableName(), getOid()));

        return roomBuilder.build();
    }

    @NonNull
    private List<Presenter> buildPresenters() {
        // Presenters are loaded by the session oid, together with their related items.
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    @NonNull
    private List<Survey> buildPolls(@NonNull final Set<String> tagNames, @NonNull final Event currentEvent) {
        // An event without the poll feature gets an immutable empty list, which hides the poll
        // section.
        if(!currentEvent.featureEnabled(Event.Feature.POLL)) return Collections.emptyList();
        return Survey.getRelatedSurveys(getDataModel(), tagNames, Survey.SurveyType.POLLING);
    }

    @NonNull
    private List<Survey> buildSurveys(@NonNull final Set<String> tagNames, @NonNull final Event currentEvent) {
        if(!currentEvent.featureEnabled(Event.Feature.SURVEY)) return Collections.emptyList();
        // Same as buildPolls but for standard surveys, gated by the survey feature.
        return Survey.getRelatedSurveys(getDataModel(), tagNames, Survey.SurveyType.STANDARD);
    }

    @NonNull
    private List<SessionRow> buildSubsessions() {
        // Rows of sessions whose type is subsession for this session's oid.
        return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    @NonNull
    private List<SessionRow> buildRelatedActivities() {
        // Rows of sessions related to this one, shown after the photo section.
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    @NonNull
    private List<Asset> buildPlannerCreatedPhotos() {
        // Planner-created photos are the session's detail image assets, kept apart from
        // user-created photos in the photo model.
        return ((Session)getDataModel()).imageDetailAssets();
    }

    @NonNull
    private List<Asset> buildDocuments() {
        // Keeps only assets whose type is DOCUMENT. Comparing from the literal also handles a null
        // asset type, and an empty list hides the section.
        List<Asset> documents = new ArrayList<>();
        List<Asset> assets = ((Session) getDataModel()).documentAssets();
        for(Asset asset : assets) {
            if("DOCUMENT".equals(asset.getAssetType())) {
                documents.add(asset);
            }
        }
        return documents;
    }

    @NonNull
    private List<Tag> buildTags() {
        // Tags are sorted by name, ignoring case, using the SQLite NOCASE collation.
        return Tag.getRelatedTagsForEntity("activities", getDataModel().getOid(), "name COLLATE NOCASE ASC");
    }

    @Override
    @NonNull
    Class getDataModelClass() {
        // Tells the base class which model type to load for this fragment.
        return Session.class;
    }

    private void registerBroadcastReceiverAndContentObserver() {
        // Builds a new receiver and observer on each start; the receiver listens only on the app's
        // local broadcast manager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        intentFilter.addAction("com.pelnenix.messagingChange");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userChanged");
        intentFilter.addAction("com.pelnenix.photo.shareFinished");
        intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        intentFilter.addAction("com.pelnenix.session.detail.liveQAStateChanged");
        intentFilter.addAction("com.pelnenix.fetchPhotosFailed");
        intentFilter.addAction("com.pelnenix.fetchPhotosFinished");
        intentFilter.addAction("com.pelnenix.visibilitySessionShare");
        intentFilter.addAction("com.pelnenix.visibilityDetailPhoto");
        intentFilter.addAction("com.pelnenix.visibilityStartSpinner");
        intentFilter.addAction("com.pelnenix.visibilityFinishSpinner");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Event currentEvent = Event.getSelectedEvent();
                switch (intent.getAction()) {
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                    case "com.pelnenix.userUpdated": {
                        // Attendee, messaging and user updates redraw every row without rebuilding
                        // the binders.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case "com.pelnenix.userChanged": {
                        SyncObject event = Event.getSelectedEvent();

                        if (event != null) { // Reset the one-time photos dialog flag for the new user
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(event.getOid(), "photosDialog", false);
                        }

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case "com.pelnenix.photo.shareFinished": {
                        // Forced, so a newly shared photo is fetched even when user photos are
                        // already loaded.
                        fetchUserGeneratedPhotos(true);
                        break;
                    }

                    case "com.pelnenix.schedule.scheduleItemsChanged": {
                        handleScheduleWasUpdated(intent, currentEvent);
                        break;
                    }

                    case "com.pelnenix.fetchPhotosFailed": {
                        photosFinishedDownloadingWithError(intent.getStringExtra("com.pelnenix.fetchPhotosError"));
                        break;
                    }

                    case "com.pelnenix.fetchPhotosFinished": {
                        // A missing extra becomes an empty list, so the photo section still leaves
                        // its loading state.
                        List<Asset> assets = intent.getParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets");

                        if (assets == null) {
                            assets = Collections.emptyList();
                        }

                        photosFinishedDownloading(assets);
                        break;
                    }

                    case "com.pelnenix.visibilitySessionShare": {
                        // Ends the spinner from the visibility check, then opens the share dialog
                        // with the URI kept from onActivityResult.
                        ThemedProgressDialogFragmentKt.dismissProgressDialog(getProgressDialog());
                        removeProgressDialog();
                        showPhotoShareDialog(imagePath);
                        break;
                    }

                    case "com.pelnenix.session.detail.liveQAStateChanged": {
                        String liveQAStateData = intent.getStringExtra("liveQAStateData");
                        // Forwards the JSON text from LiveQAStateCallback; the parsing and the
                        // header title happen in updateLiveQAState.
                        updateLiveQAState(liveQAStateData);
                        break;
                    }

                    case "com.pelnenix.visibilityDetailPhoto": {
                        // Answers the visibility check started by the photo button: the spinner is
                        // removed before the camera opens.
                        ThemedProgressDialogFragmentKt.dismissProgressDialog(getProgressDialog());
                        removeProgressDialog();

                        // Taking photo
                        CameraHandler.openCamera(getActivity(), this::startCameraActivity);
                        break;
                    }
                }
            }

            // Called back by CameraHandler with the camera intent; a null intent starts nothing.
            // Request code 100 is the one onActivityResult handles.
            private void startCameraActivity(Intent intent){
                if(intent != null) {
                    startActivityForResult(intent, 100);
                }
            }

            /**
             * Handle when an ScheduleItem was added, removed or modified
             */
            private void handleScheduleWasUpdated(Intent intent, Event currentEvent) {
                // Acts only when the broadcast names this session's oid and a change type, and the
                // main section exists; otherwise the broadcast is ignored.
                final String changeType = intent.getStringExtra("changeType");
                final String changedMySessionOid = intent.getStringExtra("changedOid");
                final Session currentSession = getDataModel();
                final String currentSessionOid = (currentSession != null ? currentSession.getOid() : null);
                final SessionDetailMainSection info = sessionViewModel.getRelatedMainData();

                if (changedMySessionOid != null && changeType != null && changedMySessionOid.equals(currentSessionOid) && info != null) {
                    boolean shouldDelayResponse = false;

                    boolean myScheduleButtonDisabled = false;

                    /*
                    * If the changed MS matches the current session and we added the session into my schedule: Lock button
                     */
                    switch (changeType) {
                        // Only sessionsPending disables the button. The other types leave it
                        // enabled, since myScheduleButtonDisabled starts as false on every call.
                        case "sessionsPending":
                            myScheduleButtonDisabled = true;
                            break;
                        // Also marks the in-memory session full, which stops later sessionsAdded
                        // or sessionsRemoved broadcasts from changing the action.
                        case "sessionsFull":
                            info.setAvailableScheduleAction(AvailableAction.NO_AVAILABLE_ACTION);
                            myScheduleButtonDisabled = false;
                            currentSession.setSessionState("full");

                            break;
                        case "sessionsRemoved":
                            if (!"full".equals(currentSession.getSessionState())) {
                                info.setAvailableScheduleAction(AvailableAction.ADD_TO_SCHEDULE);
                            }
                            break;
                        case "sessionsAdded":
                            if (!"full".equals(currentSession.getSessionState())) {
                                info.setAvailableScheduleAction(AvailableAction.REMOVE_FROM_SCHEDULE);
                            }
                            break;
                    }

                    // Decide if the sync response should be delayed. Delay the sync response so the user can read the message on the button
                    if (info.getCapacityStatus() == 4 || info.getCapacityStatus() == 7) {
                        shouldDelayResponse = !myScheduleButtonDisabled;
                    }

                    info.setIsScheduleButtonEnabled(!myScheduleButtonDisabled);

                    boolean isSessionCapacityIntegrationEnabled = (currentEvent != null && currentEvent.getSessionCapacityIntegrationEnabled());
                    // Recomputed from the updated action and button state, so the redraw shows the
                    // new capacity.
                    info.setCapacityStatus(currentSession.getCapacityStatus(info.getAvailableScheduleAction() == AvailableAction.REMOVE_FROM_SCHEDULE,
                            myScheduleButtonDisabled, isSessionCapacityIntegrationEnabled,
                            User.getInstance()));

                    if (shouldDelayResponse) {
                        // The delayed task holds the adapter weakly; if it has been collected by
                        // then, the redraw is skipped.
                        final WeakReference<RecyclerViewListBindAdapter> adapterWeakRef = new WeakReference<>(adapter);
                        ThreadUtil.runOnMainThreadDelayed(() -> {
                            final RecyclerViewListBindAdapter tempAdapter = adapterWeakRef.get();
                            if(tempAdapter != null) {
                                tempAdapter.notifyItemChanged(0);
                            }

                        }, 700);
                    } else {
                        adapter.notifyItemChanged(0);
                    }
                }
            }
        };

        // Registered with the application context, so the registration does not depend on this
        // fragment's activity.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);

        // A main-thread handler means onChange runs on the main thread, whatever thread makes the change.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument one, so both refresh the
                // whole list.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        Event currentEvent = Event.getSelectedEvent();
        // Observes only the selected event's URI. With notifyForDescendants false, only changes
        // reported on that exact URI trigger it. No event, or an empty URI, means no observer is
        // registered.
        if (currentEvent != null && contentObserver != null) {
            Uri eventUri = AppContentProvider.getEventUri(currentEvent);
            if(eventUri != null && !TextUtils.isEmpty(eventUri.toString())) {
                getActivity().getContentResolver().registerContentObserver(eventUri, false, contentObserver);
            }
        }
    }

    private void unregisterBroadcastReceiverAndContentObserver() {
        // Cleared so the next onStart begins from a fresh receiver.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * @param forceFetch For fetching new pictures after sharing a photo
     */
    private void fetchUserGeneratedPhotos(boolean forceFetch) {
        // Without force, a model whose user photos are already loaded is shown as is and no
        // request is made.
        if (!forceFetch && sessionViewModel.getRelatedPhotos().isUserPhotosLoaded()) {
            populatePhotos();
            return;
        }

        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Showing a message to the user, because we are not going to get photos
            SyncObject currentEvent = Event.getSelectedEvent();

            // Warns at most once per event until the flag is reset. The flag is set here and
            // cleared by a successful download or a user change. There is no warning when the
            // session has no planner photos.
            if (sessionViewModel.getRelatedPhotos().plannerPhotosCount() > 0 &&
                    getActivity() != null && currentEvent != null &&
                    !PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(currentEvent.getOid(), "photosDialog")) {

                SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(), R.string.universal_connection_failure,
                        R.string.detail_user_photo_fetching_error_message, R.string.universal_ok);

                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(currentEvent.getOid(), "photosDialog", true);
            }

        } else {
            // Shows the loading state before either branch below; populatePhotos turns it off.
            if (photoDataBinder != null) {
                photoDataBinder.setLoading(true);
            }

            // User photos are requested only for a signed-in user with social sharing on, and the
            // old ones are cleared first. The results are stored by the receiver's
            // fetchPhotosFinished and fetchPhotosFailed cases.
            if (AuthenticationHelper.isAuthenticated() && isSocialSharingEnabledForEvent()) {
                sessionViewModel.getRelatedPhotos().clearUserCreatedPhotos();
                photosFetcher = new SessionUserPhotosFetcher();
                photosFetcher.fetchPhotosFor(getOid());
            } else {
                populatePhotos();
            }
        }
    }

    @Override
    protected String setupTitleBarText() {
        // With no activity nothing is set and null is returned; with no session the title is empty
        // text.
        if(getActivity() != null) {
            String title = "";
            if(getDataModel() != null) {
                title = getDataModel().getName();
            }
            getActivity().setTitle(title);
            return title;
        }

        return null;
    }

    @Override
    public void bottomButtonClicked(int itemPosition) {
        // Switch on the buttons order
        SyncObject currentEvent = Event.getSelectedEvent();

        switch (itemPosition) {
            case 0: //Edit Notes
                // The notes editor opens only when actionRedirected returns false for the note
                // action.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1: //Reminders
                // The dialog reports back through onActivityResult with request code 9001, which
                // redraws the main section's reminder state.
                SessionDetailReminderDialogFrag reminderDialog = new SessionDetailReminderDialogFrag();
                reminderDialog.setTargetFragment(this, 9001);
                reminderDialog.setRemindable(getDataModel());
                reminderDialog.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
                break;
            case 2: { //add/remove from schedule
                Session session = getDataModel();
                if (session == null) {
                    break;
                }
                // The button is disabled right away. handleScheduleWasUpdated enables it again
                // when a matching schedule broadcast arrives.
                sessionViewModel.getRelatedMainData().setIsScheduleButtonEnabled(false);
                boolean shouldAddToSchedule = true;
                // The cached action decides the direction: ADD_TO_SCHEDULE adds and also counts a
                // player action, and any other action removes.
                if (sessionViewModel.getRelatedMainData().getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE) {
                    if (getActivity() instanceof GuideActivity) {
                        ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
                    }
                } else {
                    shouldAddToSchedule = false;
                }

                if (currentEvent != null) {
                    TrackedParameterContext actionContext = TrackedParameterContext.ACTION_CONTEXT_DETAIL;

                    // The session_capacity flag chooses between the two scheduling request
                    // handlers; both get the same arguments.
                    if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                        SessionRequirements.handleSessionSchedulingRequest(currentEvent.getOid(), session, shouldAddToSchedule, actionContext);
                    } else {
                        SessionRequirements.handleSessionSchedulingRequestLegacy(currentEvent.getOid(), session, shouldAddToSchedule, actionContext);
                    }
                }
                break;
            }

            case 3:
                // Signed-out users are offered login unless bookmarks are configured not to need
                // it. The 0 passed here is the type that onOptionalLoginIgnored maps back to a
                // bookmark toggle.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
                break;

            case 4:
                // Logs the tap, then starts a visibility check named visibilityDetailPhoto. The
                // receiver answers it by opening the camera.
                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, getTableName(), getOid());
                if (currentEvent != null) {
                    VisibilityRequirements.handleCheckAttendeeVisibility(currentEvent.getOid(), "com.pelnenix.visibilityDetailPhoto", null);
                }
                break;
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment frag) {
        Bundle args = frag.getArguments();
        if (args == null) return;

        int optionalLoginDialogtype = args.getInt("optionalLoginDialogType");

        // 0 is the bookmark login dialog
        if (optionalLoginDialogtype == 0) {
            handleToggleBookmark();
        } else if (optionalLoginDialogtype == SyncableAction.RATING.ordinal()) {
            saveRating();
        }
    }

    /** A new rating from the main section: recorded, then saved (a signed-out user is first offered to log in to sync it). */
    @Override
    public void ratingChanged(int rating) {
        AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_RATING_TAPPED, getTableName(), getOid(), String.valueOf(rating));
        // Stored before the possible redirect, so saveRating reads this value whether it runs now
        // or later from onOptionalLoginIgnored.
        sessionViewModel.getRelatedMainData().setUserRating(rating);
        if (!actionRedirected(SyncableAction.RATING)) {
            saveRating();
        }
    }

    private void saveRating() {
        // Saves whatever rating is cached on the main section, which may be null if none was ever
        // set.
        new RatingManager(getTableName(), getOid()).saveRating(sessionViewModel.getRelatedMainData().getUserRating(), null);
    }

    private void handleToggleBookmark() {
        if (sessionViewModel.getRelatedMainData() == null) {
            return;
        }

        // Display bookmark change immediately; update database in background.
        final boolean isBookmarked = !sessionViewModel.getRelatedMainData().isBookmarked();
        // Example: a bookmarked session gives isBookmarked false, so the background call removes
        // the bookmark and row 0 redraws as not bookmarked.
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isBookmarked);
        sessionViewModel.getRelatedMainData().setIsBookmarked(isBookmarked);
        adapter.notifyItemChanged(0);
    }

    /**
     * Stores the fetched user photos and refreshes the photo section.
     */
    public void photosFinishedDownloading(@NonNull List<Asset> newAssets) {
        SyncObject currentEvent = Event.getSelectedEvent();
        if (currentEvent != null) {
            // A successful download clears the one-time flag, so a later offline fetch can warn
            // again.
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(currentEvent.getOid(), "photosDialog", false);
        }

        // Creates the photo model if the broadcast arrives before any build made one, wiring the
        // callback as buildOtherObjects does.
        if (sessionViewModel.getRelatedPhotos() == null) {
            sessionViewModel.setRelatedPhotos(new DetailPhotosModel());
            sessionViewModel.getRelatedPhotos().setSessionDetailMainCallback(this);
        }

        sessionViewModel.getRelatedPhotos().setUserCreatedPhotos(newAssets);
        populatePhotos();
    }

    public void photosFinishedDownloadingWithError(String errorMessage) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", errorMessage);
        // Either way the user photos end up empty: a new model starts empty and an existing one is
        // cleared. populatePhotos then ends the loading state.
        if (sessionViewModel.getRelatedPhotos() == null) {
            sessionViewModel.setRelatedPhotos(new DetailPhotosModel());
            sessionViewModel.getRelatedPhotos().setSessionDetailMainCallback(this);
        } else {
            sessionViewModel.getRelatedPhotos().setUserCreatedPhotos(Collections.emptyList());
        }

        populatePhotos();
    }

    private void populatePhotos() {
        // Does nothing when the photo section was not added; otherwise it clears loading and
        // pushes the whole photo model to the binder.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(sessionViewModel.getRelatedPhotos());
        }
    }

    @Override
    protected void logPageViewedMetric() {
        // Adds a page-view fact under the activity key, with the session's external reference and
        // source; both stay null without a session.
        super.logPageViewedMetric();

        final SyncObject session = getDataModel();

        String externalRef = null;
        String externalSource = null;

        if (session != null) {
            externalRef = getDataModel().getExternalRef();
            externalSource = getDataModel().getExternalSource();
        }

        CCPageViewFact.track("activity", getOid(), externalRef, externalSource);
    }

    @NonNull
    private String getSessionTagBaseUrl() {
        // TagDataBinder fills %s with each tag's oid; the page size is fixed in the string.
        return "nx://activities/?tag_oid=%s&queryPageSize=20";
    }

    @Instrumented
    public static class LiveQAStateCallback extends HttpDispatch.Callback {
        @Override
        public void onComplete(@NonNull HttpRequestDetails requestDetails, @NonNull JsonHttpResult response, boolean isCached) {
            if (response.json != null) {
                Intent intent = new Intent();
                intent.setAction("com.pelnenix.session.detail.liveQAStateChanged");
                intent.putExtra("liveQAStateData", response.json.toString());
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }

        }
    }

    @NonNull
    @Override
    protected String getTableName() {
        // The same activities name is used as a literal for the virtual room, photo, tag and
        // main-section lookups in this class.
        return "activities";
    }
}
