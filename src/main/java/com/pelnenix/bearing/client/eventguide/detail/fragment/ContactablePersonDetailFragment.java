/*
 * Shows one attendee or contact profile as a list of section binders in a RecyclerView, or one of
 * three fallback screens: a log-in prompt, a loading spinner, or a profile-not-found page.
 * buildDataModel resolves an Attendee from the local tables and merges in a matching Contact,
 * which it also keeps in the contact field. buildOtherObjects turns that model into binders, and
 * onFinishFetchingAllRelatedObjects picks which screen to show. Section data and the scroll
 * position are saved in the instance state and reused on the next build. The broadcast receiver
 * and content observers are registered in onStart and removed in onStop, and they drive reloads
 * and the messaging flow.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.VisibilityRequirements;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactStateDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.CustomFieldsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ContactShareConfirmDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragmentKt;
import com.pelnenix.bearing.client.eventguide.messaging.SendMessageAction;
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.AttendeeKt;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.DetailCustomFieldModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.util.WindowUtilKt;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements ContactablePersonDetailMainCallback so that the main section's buttons come back
 * through bottomButtonClicked with ids 0 to 3.
 */
public class ContactablePersonDetailFragment extends DetailFragment<Attendee> implements ContactablePersonDetailMainCallback {

	/**
	 * These four keys are written in onSaveInstanceState and read in
	 * restoreDataFromSavedInstanceState, so the two methods must keep them in step.
	 */
	private static final String SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_MAIN_DATA = "contactable_person_main_data";
	private static final String SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_FIELD_DATA = "contactable_person_field_data";
	private static final String SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_BIO_DATA = "contactable_person_bio_data";
	private static final String SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_CONTACT_DATA = "contactable_person_contact_data";
	/**
	 * Used to route results in onActivityResult: the contact-share dialog returns with this code,
	 * and the meeting editor returns with the one below.
	 */
	private static final int CONTACT_SHARING_CONFIRMATION_REQUEST_CODE = 26682;
	private static final int MEETING_INVITATION_REQUEST_CODE = 121;
	private static final String INACTIVE_ATTENDEE_DIALOG_TAG = "inactive_attendee_dialog_tag";

	private static final String CONTACT_SHARE_CONFIRMATION_DIALOG_TAG = "contactSharingConfirmDialogTag";

	/**
	 * Both values come from the fragment arguments in onCreate; ident is only used for lookups
	 * when the table name is "attendees".
	 */
	private String tableName;
	private String ident; //attendee_ident

	private BroadcastReceiver receiver; // Any broadcasts we should listen for
	private SendMessageAction sendMessage; // helper triggered by a broadcast
	private ThemedProgressDialogFragment progressDialog;

	private List<ContactInfoRow> contactData; // The data model for the entire
	// Contact Info
	// section
	protected List<DetailCustomFieldModel> customFieldData; // The data model for the data portion of Custom Field Layout
	/**
	 * Scroll state of the layout manager. It is captured in onPause or before a refresh, applied
	 * once in showAttendeeProfile, and then cleared.
	 */
	private Parcelable listState;
	private RecyclerView recyclerView;
	private ContactablePersonDetailMainSection relatedMainData;
	private ExpandableText bioData;
	/**
	 * Shared between buildDataModel, which sets it, and the menu, visibility, button-state and
	 * share logic. A null value means no contact is linked.
	 */
	private Contact contact;

	//on first launch of the page if the attendee data we're looking for isn't in the DB we will show the syncing page
	//when the sync is over and the data is still missing then we will show The "profile not found" page
	private boolean isShowingProfileUnavailableEmptyPage;

	/**
	 * Null whenever there is no data model. onActivityResult relies on its first binder being the
	 * main section.
	 */
	private RecyclerViewListBindAdapter adapter;

	/**
	 * Kept in the saved instance state so that it survives configuration changes.
	 */
	private GameState gameState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, tableName and ident stay null; getTableName then returns "" and the
		// lookup by ident is skipped.
		if (getArguments() != null) {
			tableName = getArguments().getString("tableName");
			ident = getArguments().getString("ident");
		}
		// A new GameState is created only on first creation; after a configuration change the
		// saved one is reused, so the player-action flag carries over.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("recycler_layout_position");
			gameState = savedInstanceState.getParcelable("game_state");
		} else {
			gameState = new GameState();
		}

		// Created here but only registered between onStart and onStop, so broadcasts arriving
		// while stopped are not handled.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					return;
				}
				switch (action) {
					// The visibility-check broadcasts answer the calls made in
					// bottomButtonClicked. Each one closes any spinner before acting.
					case "com.pelnenix.visibilityComposeMessage":
						String visibleMessageOidCompose = intent.getStringExtra("visibleMessageOid");
						ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
						progressDialog = null;
						// If the fragment has been detached, a toast on the application context
						// replaces the picker, because there is no activity to open it from.
						if (getActivity() != null) {
							MessagingHelper.openGroupMessagePicker(getActivity(), visibleMessageOidCompose);
						} else {
							Toast.makeText(ApplicationDelegate.getContext(), R.string.messaging_messaging_unavailable, Toast.LENGTH_SHORT).show();
						}
						break;
					case "com.pelnenix.visibilitySendMessage":
						String visibleMessageOidSend = intent.getStringExtra("visibleMessageOid");
						ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
						progressDialog = null;
						sendMessage.startMessage(getActivity(), visibleMessageOidSend);
						break;
					case "com.pelnenix.visibilityStartSpinner":
						// The dialog is reused when it already exists, and isAdded stops a second
						// show while it is already on screen.
						if (progressDialog == null) {
							progressDialog = new ThemedProgressDialogFragment();
						}
						if (!progressDialog.isAdded()) {
							progressDialog.show(getParentFragmentManager(), "themed_progress_dialog_fragment");
						}
						break;
					case "com.pelnenix.visibilityFinishSpinner":
						ThemedProgressDialogFragmentKt.dismissProgressDialog(progressDialog);
						progressDialog = null;
						break;
					// Only "com.pelnenix.userUpdated" is registered besides the four cases
					// above, so in practice the default branch is a user update and the page
					// reloads.
					default:
						// Load data
						loadData(null);
						break;
				}
			}
		};
		sendMessage = new SendMessageAction();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);

		//Export button
		if (contact != null) {
			// Export is offered only for accepted or scanned contacts. Because contact is set
			// during the data load, the menu is rebuilt by invalidateOptionsMenu once loading
			// finishes.
			if (contact.getStatusEnum() == Contact.Status.accepted || contact.isScannedContact()) {
				MenuItem exportBtn = menu.add(0, R.id.action_export, 0, R.string.export_button);
				exportBtn.setIcon(R.drawable.ic_nav_export);
				exportBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		//Edit button
		if (getDataModel() != null && User.getInstance().getIdent() != null && User.getInstance().getIdent().equals(getDataModel().getIdent())) {
			MenuItem editBtn = menu.add(0, R.id.action_edit, 0, R.string.universal_edit);
			editBtn.setIcon(R.drawable.ic_mode_edit);
			editBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_export) {
			exportContact();
			return true;
		}
		if (id == R.id.action_edit) {
			showEditProfilePage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			// Runs before inflation so that the window is flagged for every profile shown by this
			// fragment.
			WindowUtilKt.preventScreenShots(getActivity().getWindow());
		}
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.view_attendee_detail_main_list, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any pending SendMessageAction work once the view is gone.
		sendMessage.cancel();
	}

	@Override
	protected Attendee buildDataModel() {
		// If we are showing this page as an anonymous user, don't build the data models. This will trigger the empty state.
		if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") &&
			!AuthenticationHelper.isAuthenticated()) {
			return null;
		}
		// First try to find the attendee by ident.
		Attendee attendee = null;
		// Lookup order: by ident for the attendees table, then by oid, then by contact_id.
		// getOid() here is the overridden version, so if a model is already loaded it returns that
		// model's contact id.
		if (!TextUtils.isEmpty(ident) && "attendees".equals(getTableName())) {
			attendee = SyncObject.findFirstByCriteria(Attendee.class, "ident= ?", ident);
		}

		if (attendee == null) {
			// If the above yielded no attendee, try to find it by OID. If this page
			// was populated from the Attendee table, this is the attendee OID,
			// otherwise it is the Contact OID.
			if ("attendees".equals(getTableName())) {
				attendee = SyncObject.findFirstByOid(Attendee.class, getOid());
			} else {
				// For any table other than attendees, the oid is treated as a contact oid and
				// matched against the attendee's contact_id.
				attendee = SyncObject.findFirstByCriteria(Attendee.class, "contact_id = ?", getOid());
			}
		}

		if (attendee == null && "attendees".equals(getTableName())) {
			attendee = SyncObject.findFirstByCriteria(Attendee.class, "contact_id= ?", getOid());
		}

		Contact contact = null;
		if (attendee != null && !TextUtils.isEmpty(attendee.getContactId())) {
			contact = SyncObject.findFirstByOid(Contact.class, attendee.getContactId());
		}

		// If no attendee row exists but a contact with this oid does, an empty Attendee is created
		// so that mergeContact can fill it. For example, a contacts-table oid with no attendee row
		// produces an attendee built only from the contact.
		if (attendee == null && !TextUtils.isEmpty(getOid())) {
			// Fall back to a contact with this oid.
			contact = SyncObject.findFirstByOid(Contact.class, getOid());
			if (contact != null) {
				attendee = new Attendee();
			}
		}

		if (attendee != null && contact != null) {
			AttendeeKt.mergeContact(attendee, contact);
		} else if (attendee == null && (this.contact != null && this.contact.isScannedContact())) {
			//scanned contact case.
			attendee = new Attendee();
			AttendeeKt.mergeContact(attendee, this.contact);
			return attendee;
		}
		this.contact = contact;
		return attendee;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Make sure we call super before anything else
		super.onSaveInstanceState(outState);

		// Save state information
		outState.putParcelable("recycler_layout_position", listState);
		// Section models are saved so a rebuild can reuse them; lists are stored as typed arrays,
		// and null lists are stored as null.
		outState.putParcelable(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_MAIN_DATA, relatedMainData);
		outState.putParcelableArray(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_FIELD_DATA,
				customFieldData != null ? customFieldData.toArray(new DetailCustomFieldModel[0]) : null);
		outState.putParcelable(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_BIO_DATA, bioData);
		outState.putParcelableArray(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_CONTACT_DATA,
				contactData != null ? contactData.toArray(new ContactInfoRow[0]) : null);

		// The flag is cleared before the state is written, so the saved copy carries false;
		// onStart checks gameState.shouldRegisterPlayerAction() before registering the view.
		gameState.setRegisterPlayerAction(false);
		outState.putParcelable("game_state", gameState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The view is only counted inside a BaseGameActivity, and only when the directory privacy
		// feature is off or the user is signed in, which matches the cases where a profile can
		// load.
		if (gameState.shouldRegisterPlayerAction() && (getActivity() instanceof BaseGameActivity) &&
			(!ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") ||
			 AuthenticationHelper.isAuthenticated())) {
			((BaseGameActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_PROFILE);
		}

		// The receiver and both observers are removed again in onStop, so the start and stop calls
		// stay paired.
		registerBroadcastReceiver(receiver);

		// Register content observers last
		Uri attendeeUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "attendees").build();
		Uri contactUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
		registerContentObserver(attendeeUri);
		registerContentObserver(contactUri);
	}

	private void registerBroadcastReceiver(@NonNull BroadcastReceiver receiver) {
		// The filter lists exactly the actions that the receiver's switch handles; the user-update
		// action falls through to its default branch.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnenix.userUpdated");
		filter.addAction("com.pelnenix.visibilitySendMessage");
		filter.addAction("com.pelnenix.visibilityComposeMessage");
		filter.addAction("com.pelnenix.visibilityStartSpinner");
		filter.addAction("com.pelnenix.visibilityFinishSpinner");
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
	}

	private void unregisterBroadcastReceiver(@NonNull BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			// Captures the scroll position before the fragment may be stopped, so that
			// onSaveInstanceState has a current value.
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		unregisterBroadcastReceiver(receiver);
		unregisterContentObserver();
	}



	/////////////
	// Getters //
	/////////////

	@Override
	@NonNull
	protected String getTableName() {
		// Returns "" for a null or empty name, keeping the @NonNull contract for the table
		// comparisons made throughout.
		return TextUtils.isEmpty(tableName) ? "" : tableName;
	}

	@Override
	protected String getNoteEntityOid() {
		// Notes are keyed on the oid the fragment was opened with
		return super.getOid();

	}

	@Nullable
	@Override
	protected String getOid() {
		// Prefer the contact id of the loaded attendee
		if (getDataModel() != null) {
			// Once a model is loaded, this returns its contact id, which may be null. Ownership
			// checks, exports and repeat lookups all use this value.
			return getDataModel().getContactId();
		}
		return super.getOid();
	}

	@NonNull
	@Override
	Class<? extends Attendee> getDataModelClass() {
		return Attendee.class;
	}

	@Override
	protected String setupTitleBarText() {
		if (getActivity() == null) {
			return null;
		}

		// Falls back to the generic attendee title when there is no model, the name is empty, or
		// the profile is hidden.
		String title = getString(R.string.universal_attendee);
		//grab the names if we have them and we can see the attendee
		if (getDataModel() != null && !getDataModel().fullNameWithSuffix().isEmpty() && isAttendeeViewable()) {
			title = getDataModel().fullNameWithSuffix();
		}

		//set the TitleBar string no matter what we end up showing
		//so that we see it loading.
		getActivity().setTitle(title);
		return title;
	}

	/////////////////////////
	// Misc implementation //
	/////////////////////////

	@Override
	protected void logPageViewedMetric() {
		String viewTitle;
		// Any table other than attendees is reported as a contact page.
		if ("attendees".equals(getTableName())) {
			viewTitle = "attendee";
		} else {
			viewTitle = "contact";
		}
		TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
		trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, viewTitle);
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), trackedParameterMap);
	}

	@Override
	protected synchronized void buildOtherObjects(Bundle savedInstanceState) {
		// All cached sections are cleared first; each is then taken from the bundle if present, or
		// rebuilt from the model.
		resetOtherObjects();

		if (getDataModel() == null) {
			adapter = null;
			return;
		}

		restoreDataFromSavedInstanceState(savedInstanceState);
		List<RecyclerViewDataBinder> listBinders = new ArrayList<>();
		RecyclerViewListBindAdapter binderAdapter = new RecyclerViewListBindAdapter();

		// The resource helper is keyed on the lower-cased simple class name, using Locale.US so
		// that the key does not change with the device language.
		LocalizationResIdHelper resHelper = new LocalizationResIdHelper(Attendee.class.getSimpleName().toLowerCase(Locale.US));

		//Create Main section binders
		if (relatedMainData == null) {
			relatedMainData = buildMainSection();
		}
		// The callback is set even on a restored section, because the parcelled copy has no link
		// to this fragment.
		relatedMainData.setCallback(this);

		// Add notes button section
		boolean notesButton = false;

		String noteEntityOid = getNoteEntityOid();
		if (!TextUtils.isEmpty(noteEntityOid)) {
			// The note button is filled only when at least one note row exists for this entity oid
			// in the note table.
			notesButton = SyncObject.getCount(CompassItem.class, CompassItem.NoteFactory.getCriteria(), CompassItem.ShareType.NOTE.name(),
					getNoteTableName(), noteEntityOid) > 0;
		}

		relatedMainData.setFillNoteButton(notesButton);
		relatedMainData.setFillMessagingIcon(hasMessages(relatedMainData.shouldAddMessagingIcon()));
		// The main section is always added first; onActivityResult reads binder 0 on that basis.
		listBinders.add(new ContactablePersonMainSectionDataBinder(binderAdapter, relatedMainData));

		//Add the contact button if they haven't shared their contact with you yet
		boolean showContactButton;
		if (ApplicationSettings.isFeatureEnabled("attendee_privacy_setting_update")) {
			// With the privacy update on, the button shows unless the contact is accepted. Without
			// it, the button shows only when there is no contact and the attendee is not public.
			showContactButton = contact == null || !Contact.Status.accepted.name().equals(contact.getStatus());
		} else {
			showContactButton = contact == null && !getDataModel().isPublic();
		}

		final boolean isCustomFieldsFeatureEnabled = ApplicationSettings.isFeatureEnabled("custom_attendee_fields");
		//add social networking data
		//add social data section
		if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) || !TextUtils.isEmpty(getDataModel().getFacebookUrl()) ||
			!TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
			listBinders.add(new SocialNetworkDataBinder(binderAdapter, getDataModel()));
		}

		//build custom field model data
		if (isCustomFieldsFeatureEnabled && customFieldData == null) {
			// Custom fields are built once per build cycle and then split into three groups
			// (introductory, bio, additional), each placed in its own part of the list.
			customFieldData = getDataModel().buildCustomFieldsModelList();
		}

		//add custom fields binder if intro custom fields are present
		if (isCustomFieldsFeatureEnabled) {
			List<DetailCustomFieldModel> introFields = getDataModel().getCustomFieldsModelListByType(customFieldData,
					"introductory");
			if (!introFields.isEmpty()) {
				listBinders.add(new CustomFieldsDataBinder(binderAdapter, introFields));
			}
		}

		//Add bio data section
		if (bioData == null) {
			bioData = new ExpandableText(getDataModel().getBio());
		}

		if (!TextUtils.isEmpty(bioData.getText())) {
			listBinders.add(new SectionHeaderDataBinder(binderAdapter, getString(R.string.attendee_detail_bio_title)));
			listBinders.add(new DescriptiveTextDataBinder(binderAdapter, bioData));
		}

		//add custom fields binder if bio custom fields are present
		if (isCustomFieldsFeatureEnabled) {
			List<DetailCustomFieldModel> bioFields = getDataModel().getCustomFieldsModelListByType(customFieldData,
					"bio");
			if (!bioFields.isEmpty()) {
				// A bio header is added here only when there is no bio text, so the section always
				// has exactly one header.
				if (TextUtils.isEmpty(bioData.getText())) {
					listBinders.add(new SectionHeaderDataBinder(binderAdapter, getString(R.string.attendee_detail_bio_title)));
				}
				listBinders.add(new CustomFieldsDataBinder(binderAdapter, bioFields));
			}
		}

		//Add contact info section
		if (contactData == null) {
			// An empty result means the contact-info section and its header are both left out.
			contactData = ContactInfoRow.buildContactInfoData(getDataModel(), resHelper);
		}

		if (!contactData.isEmpty()) {
			listBinders.add(new SectionHeaderDataBinder(binderAdapter, getString(R.string.attendee_detail_contact_info_title)));
			listBinders.add(new ContactInfoRowDataBinder(binderAdapter, contactData));
		}

		//add custom fields binder if other additional custom fields are present
		if (isCustomFieldsFeatureEnabled && customFieldData != null && !customFieldData.isEmpty()) {
			List<DetailCustomFieldModel> additionalFields = getDataModel().getCustomFieldsModelListByType(customFieldData,
					"additional");
			if (!additionalFields.isEmpty()) {
				listBinders.add(new CustomFieldsDataBinder(binderAdapter, additionalFields));
			}
		}

		//Add contact button section
		if (showContactButton) {
			listBinders.add(new ContactStateDataBinder(binderAdapter, isAttendeeViewable()));
		}

		// Binder order sets the display order: main section, social links, intro fields, bio,
		// contact info, additional fields, then the contact button.
		binderAdapter.addAllBinder(listBinders);
		adapter = binderAdapter;
	}

	private void resetOtherObjects() {
		relatedMainData = null;
		bioData = null;
		contactData = null;
		customFieldData = null;
	}

	private void restoreDataFromSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			relatedMainData = savedInstanceState.getParcelable(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_MAIN_DATA);

			Parcelable[] parcelables = savedInstanceState.getParcelableArray(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_FIELD_DATA);
			if (parcelables != null) {
				// Parcelables are converted back to typed lists; if an array is missing, its field
				// stays null and buildOtherObjects rebuilds it.
				customFieldData = SyncObject.restoreObjectFromParcelableArray(parcelables, DetailCustomFieldModel.class);
			}

			bioData = savedInstanceState.getParcelable(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_BIO_DATA);

			Parcelable[] parcelableArray = savedInstanceState.getParcelableArray(SAVED_STATE_NAME_PARCELABLE_CONTACTABLE_PERSON_CONTACT_DATA);
			if (parcelableArray != null) {
				contactData = SyncObject.restoreObjectFromParcelableArray(parcelableArray, ContactInfoRow.class);
			}
		}
	}

	private ContactablePersonDetailMainSection buildMainSection() {
		Event event = Event.getSelectedEvent();
		boolean isScannedContact = contact != null && contact.isScannedContact();
		boolean isAttendeeVisible = isAttendeeViewable();

		//Add meeting icon if it's on
		boolean contactCapable = !isThisAttendeesOwnProfile() && !isScannedContact && isAttendeeVisible;
		boolean messagingCapable = event != null && event.isMessagingEnabled() && contactCapable;

		//Add the contact button if the user is authenticated(trackContact)
		int contactButtonState = getContactButtonState(contactCapable);
		// The meeting icon needs the event's appointment mode to be "native", in addition to the
		// checks above.
		boolean showMeetingIcon = event != null && "native".equals(event.getAppointmentMode()) && contactCapable &&
								  getDataModel() != null;

		// main section
		String attendeeInitials = "";
		if (getDataModel() != null && isAttendeeVisible) {
			attendeeInitials = new FullName(getDataModel().getFirstName(), getDataModel().getLastName(), null, 202).toString();
		}

		String name;
		// Hidden profiles get a placeholder name only when the privacy update is on; otherwise the
		// real name is still shown.
		if (!isAttendeeVisible && ApplicationSettings.isFeatureEnabled("attendee_privacy_setting_update")) {
			name = getString(R.string.attendee_detail_hidden_profile_name);
		} else {
			if (isScannedContact) {
				// For scanned contacts, the contact's display name is preferred, then the model's
				// full name, then "".
				name = this.contact.getDisplayName() != null ? this.contact.getDisplayName() :
						getDataModel() != null ? getDataModel().fullNameWithSuffix() : "";
			} else {
				name = getDataModel() != null ? getDataModel().fullNameWithSuffix() : "";
			}
		}

		// Stays 0 when MyStuff is off or when the person is neither a scanned contact nor an
		// unconfirmed attendee.
		int warningTextRes = 0;
		if (event != null && event.isMyStuffEnabled()) {
			if (isScannedContact) {
				warningTextRes = R.string.contact_detail_scanned_contact;
			} else if (getDataModel() != null && !getDataModel().isConfirmed()) {
				warningTextRes = R.string.attendee_detail_attendee_not_active;
			}
		}

		String imageUrl = "";
		if (isAttendeeVisible) {
			imageUrl = getDataModel().getAvatarUrl();
		}

		ContactablePersonDetailMainSection.Builder mainSectionBuilder = new ContactablePersonDetailMainSection.Builder();
		mainSectionBuilder.name(name);
		mainSectionBuilder.initials(attendeeInitials);

		mainSectionBuilder.jobTitle(getDataModel().getJobTitle());
		mainSectionBuilder.company(getDataModel().getOrganizationName());
		mainSectionBuilder.imageUrl(imageUrl);
		mainSectionBuilder.warnintTextRes(warningTextRes);
		mainSectionBuilder.setVisibleOnAttendeeList(isAttendeeVisible);
		// Always false here; buildOtherObjects sets the real value after the note count.
		mainSectionBuilder.fillNoteButton(false);


		mainSectionBuilder.addMessagingIcon(messagingCapable);
		mainSectionBuilder.contactButtonState(contactButtonState);

		mainSectionBuilder.addMeetingIcon(showMeetingIcon);
		return mainSectionBuilder.build();
	}

	/**
	 * The value comes from contactCapable: 0 when not capable, 1 with no contact, 2 for a contact
	 * that is not accepted, and 3 for an accepted one.
	 */
	private int getContactButtonState(boolean isAttendeeVisible) {
		if (!isAttendeeVisible) {
			return 0;
		}
		if (contact != null) {
			return contact.getStatusEnum() == Contact.Status.accepted ? 3 : 2;
		}
		return 1;
	}

	private boolean isThisAttendeesOwnProfile() {
		String myOid = User.getInstance().getOid();
		// Compares against getOid(), which returns the loaded model's contact id; an empty user
		// oid never matches.
		return !TextUtils.isEmpty(myOid) && myOid.equals(getOid());
	}

	/**
	 * An attendee is considered viewable if their visible_on_attendee_list field is set, or if the populated contact object has an
	 * accepted status
	 *
	 * @return true if the attendee is viewable
	 */
	protected boolean isAttendeeViewable() {
		boolean isAttendeeVisibleFromAttendeeList = getDataModel() != null && getDataModel().isVisibleOnAttendeeList();
		boolean isAttendeeVisibleFromContact = contact != null && contact.getStatusEnum() == Contact.Status.accepted;
		// Either condition is enough. An accepted contact makes a person viewable even when they
		// are off the attendee list.
		return isAttendeeVisibleFromAttendeeList || isAttendeeVisibleFromContact;
	}

	/**
	 * All four conditions must hold, and the flag passed in is the main section's messaging
	 * capability, so the icon never shows where messaging is not allowed.
	 */
	private boolean hasMessages(boolean showMessageButton) {
		// only show the chat button if I have messages with this attendee
		return getDataModel() != null &&
			   AuthenticationHelper.isAuthenticated() &&
			   showMessageButton &&
			   MessagingHelper.hasExchangedMessages(getDataModel().getMessagingId());
	}

	private String getMessagingId() {
		if (getDataModel() == null) {
			return null;
		}
		// Falls back to the attendee oid when no messaging id is set.
		return getDataModel().getMessagingId() != null ? getDataModel().getMessagingId() : getDataModel().getOid();
	}

	@Override
	protected void onFinishFetchingAllRelatedObjects() {
		View rootView = getView();
		if (rootView == null) {
			return;
		}

		recyclerView = rootView.findViewById(R.id.view_detail_main_recyclerview);

		//Before updating the view, store the scrolling state
		if (recyclerView.getLayoutManager() != null && listState == null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}

		// Priority order: log-in prompt, then not found (no model and attendee sync fully idle),
		// then spinner (no model while sync is still pending), then the profile.
		if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client") &&
			!AuthenticationHelper.isAuthenticated()) {
			showLogInEmptyPage(rootView);
		} else if (getDataModel() == null && !AttendeeSync.hasRemainingAttendeesToSync() && !AttendeeSync.isSyncRunning()) {
			showProfileUnavailableEmptyPage(rootView);
		} else if (getDataModel() == null) {
			showLoadingSpinner(rootView);
		} else {
			showAttendeeProfile(rootView);
		}

		if (getActivity() != null) {
			// Rebuilds the menu so that the export and edit items match the contact and model just
			// loaded.
			getActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * Anonymous user attempting to navigate to the attendee / contact directories
	 */
	private void showLogInEmptyPage(@NonNull View rootView) {
		View emptyContainer = rootView.findViewById(android.R.id.empty);
		recyclerView.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.VISIBLE);
		// Populate the list empty view with the log-in prompt
		EmptyListViewHolder emptyView = new EmptyListViewHolder(emptyContainer);
		emptyView.setIconDrawableRes(R.drawable.default_user_avatar);
		emptyView.icon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.person_carousel_icon_size);
		emptyView.icon.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.person_carousel_icon_size);
		emptyView.icon.requestLayout();
		emptyView.icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.cc_empty_state_icon_grey_color, null));
		emptyView.setTitleText(getString(R.string.attendees_list_login_prompt_header));
		emptyView.setDescriptionText(getString(R.string.attendees_list_login_prompt_message));
		emptyView.setActionButtonText(getString(R.string.attendees_join_dialog_affirmative_button));
		emptyView.setActionButtonOnClickListener(clickedView -> {
			// Log-in only runs when the hosting context is a GuideActivity; otherwise the button
			// does nothing.
			if (clickedView.getContext() instanceof GuideActivity) {
				GuideActivity activity = (GuideActivity) clickedView.getContext();
				activity.logIn();
			}
		});
	}

	/**
	 * Shown while the attendee's data model is not available yet
	 */
	private void showLoadingSpinner(@NonNull View rootView) {
		View loadingSpinner = rootView.findViewById(R.id.loading_attendee_detail_spinner);

		// The visibility check stops repeated refreshes from starting more timers. Once the
		// timeout has shown the not-found page, the flag keeps later calls from bringing the
		// spinner back.
		if (loadingSpinner.getVisibility() != View.VISIBLE && !isShowingProfileUnavailableEmptyPage) {
			rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			loadingSpinner.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.attendee_multi_ringed_spinner_help_text).setVisibility(View.VISIBLE);

			// Show an error after this spinner has been shown for a certain amount of time
			ThreadUtil.runOnMainThreadDelayed(getResources().getInteger(R.integer.attendee_detail_spinner_max_time), () -> {
				// If the data model for this attendee hasn't been loaded yet after the given amount of time
				// then the attendee profile cannot be found and the empty view should be shown instead.
				if (getDataModel() == null && isAdded()) {
					showProfileUnavailableEmptyPage(rootView);
					isShowingProfileUnavailableEmptyPage = true;
				}
			});
		}
	}

	/**
	 * Attendee / Contact profile could not be found either because it's not been sync'd yet or it doesn't exist
	 */
	private void showProfileUnavailableEmptyPage(@NonNull View rootView) {
		rootView.findViewById(R.id.loading_attendee_detail_spinner).setVisibility(View.GONE);
		rootView.findViewById(R.id.attendee_multi_ringed_spinner_help_text).setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		View emptyContainer = rootView.findViewById(android.R.id.empty);
		emptyContainer.setVisibility(View.VISIBLE);
		// Populate the list empty view with "could not be found" works
		EmptyListViewHolder emptyView = new EmptyListViewHolder(emptyContainer);
		emptyView.setIconDrawableRes(R.drawable.default_user_avatar);
		emptyView.icon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.person_carousel_icon_size);
		emptyView.icon.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.person_carousel_icon_size);
		emptyView.icon.requestLayout();
		emptyView.icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.cc_empty_state_icon_grey_color, null));
		emptyView.setTitleText(getString(R.string.attendee_detail_profile_unavailable_header));
		// This page can also be reached from the spinner timeout while sync is still running, so
		// the message is chosen from the current sync state.
		if (AttendeeSync.hasRemainingAttendeesToSync() || AttendeeSync.isSyncRunning()) {
			emptyView.setDescriptionText(getString(R.string.attendee_detail_profile_unavailable_still_syncing_message));
		} else {
			emptyView.setDescriptionText(getString(R.string.attendee_detail_profile_unavailable_not_found_message));
		}
	}

	private void showAttendeeProfile(@NonNull View rootView) {
		rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
		View loadingSpinner = rootView.findViewById(R.id.loading_attendee_detail_spinner);
		loadingSpinner.setVisibility(View.GONE);
		rootView.findViewById(R.id.attendee_multi_ringed_spinner_help_text).setVisibility(View.GONE);

		// Set animation default so we don't blink for the header section
		RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}
		// A fresh layout manager is set on every show, so the saved scroll state has to be
		// restored after this and not before.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.VISIBLE);

		//Remove the list indicator for accessibility
		AccessibilityUtility.removeListIndicator(recyclerView);
		// The state is cleared after it is applied, so later refreshes keep the user's current
		// position.
		if (listState != null && recyclerView.getLayoutManager() != null) {
			recyclerView.getLayoutManager().onRestoreInstanceState(listState);
			listState = null;
		}

		showAttendeeNotYetActiveDialog();
	}

	private void showAttendeeNotYetActiveDialog() {
		// Only unconfirmed attendees trigger the dialog, and at most once per event.
		if (getDataModel() == null || getDataModel().isConfirmed()) {
			return;
		}
		OpenedEvent openedEvent = new OpenedEvent();

		if (!openedEvent.isMyStuffEnabled() ||
			PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(openedEvent.getOid(), PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE)) {
			return;
		}
		// The preference is written before showing, so the dialog is not repeated even if it is
		// dismissed or the view is recreated.
		PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(openedEvent.getOid(), PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE, true);

		AlertDialogFragment dialogFragment = AlertDialogFragment.buildDialog(R.string.attendee_detail_inactive_attendee_modal_header,
				R.string.attendee_detail_inactive_attendee_modal_body, R.string.universal_ok, null);

		dialogFragment.show(getChildFragmentManager(), INACTIVE_ATTENDEE_DIALOG_TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == CONTACT_SHARING_CONFIRMATION_REQUEST_CODE) {
			if (getView() != null) {
				if (adapter == null || getDataModel() == null) {
					return;
				}
				// Update the contact button of the main section
				ContactablePersonMainSectionDataBinder dataBinder = (ContactablePersonMainSectionDataBinder) adapter.getBinderList().get(0);
				// Marks the sharing as done in place: a public attendee moves to state 3
				// (accepted) and any other attendee to 2, then only binder 0 is redrawn.
				dataBinder.getData().setContactButtonState(getDataModel().isPublic() ? 3 : 2);
				adapter.notifyBinderItemChanged(dataBinder, 0);
			}
		} else {
			if (requestCode == MEETING_INVITATION_REQUEST_CODE) {
				// The confirmation toast is delayed by 2000 ms and uses the application context,
				// so it still appears after the editor closes.
				ThreadUtil.runOnMainThreadDelayed(2000, () -> Toast.makeText(ApplicationDelegate.getContext(),
						R.string.appointments_appointment_invitation_sent_toast, Toast.LENGTH_LONG).show());
			}
		}
	}

	private String getEventOid() {
		return Event.getSelectedEventOid();
	}

	@Override
	public void bottomButtonClicked(int buttonId) {
		switch (buttonId) {
			case 0: // note
				// When actionRedirected returns true, the local action is skipped.
				if (!actionRedirected(SyncableAction.NOTE)) {
					showDetailEditNotesFragment();
				}
				break;
			case 1: // messaging
				// Attendees who are not on the attendee list are told by a toast, and no
				// visibility check is started.
				if (!NavigationAccessController.isUserOnAttendeeList()) {
					Toast.makeText(getActivity(), R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
				} else if (Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING) && !MessagingHelper.hasExchangedMessages(getMessagingId())) {
					VisibilityRequirements.handleCheckAttendeeVisibility(getEventOid(), "com.pelnenix.visibilityComposeMessage", getMessagingId());
				} else {
					VisibilityRequirements.handleCheckAttendeeVisibility(getEventOid(), "com.pelnenix.visibilitySendMessage",
							getMessagingId());
				}
				break;
			case 2: // contact
				if (!actionRedirected(SyncableAction.SHARE_CONTACT)) {
					// Populate dialog with name from title bar
					showContactShareFragment();
				}
				break;
			case 3: // meeting
				if (!actionRedirected(SyncableAction.APPOINTMENT)) {
					showMeetingInviteFragment();
				}
				break;
		}
	}

	private void showContactShareFragment() {
		if (getActivity() == null || getDataModel() == null) {
			return;
		}
		// Nothing happens if a contact with an oid already exists, since sharing has already taken
		// place.
		if (contact != null && contact.getOid() != null) {
			// No action needed
		} else {
			ContactShareConfirmDialogFragment fragment = new ContactShareConfirmDialogFragment();
			Bundle attendees = new Bundle();
			// The dialog shows the activity title, which setupTitleBarText set to the name or the
			// placeholder.
			attendees.putString("attendeeName", getActivity().getTitle().toString());
			attendees.putString("contactableTableName", getTableName());
			attendees.putString("attendeeOid", getDataModel().getOid());
			fragment.setArguments(attendees);
			// The target fragment and request code send the dialog's result back to
			// onActivityResult.
			fragment.setTargetFragment(ContactablePersonDetailFragment.this, CONTACT_SHARING_CONFIRMATION_REQUEST_CODE);
			fragment.show(getParentFragmentManager(), CONTACT_SHARE_CONFIRMATION_DIALOG_TAG);

		}
	}

	@Nullable
	static Date calculateProposedStartTime(Event event) {
		TimeZone eventTimeZone = event.timeZone();
		if (eventTimeZone == null) {
			return null;
		}

		Date eventStartTime = event.getStartCalendar().getTime();
		// A Date is an absolute instant, so the time zone here does not shift now; the time zone
		// only matters for the rounding in DateUtility.
		Date now = Calendar.getInstance(eventTimeZone).getTime();

		Calendar calendar = event.getEndCalendar();
		// The end bound is one day after the event end. For example, for an event ending at 17:00
		// on its last day, proposals fall back to 17:00 on the next day only once that moment has
		// passed.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date endOfEvent = calendar.getTime();

		Date defaultStartTime;
		if (now.before(eventStartTime)) {
			// Before the event has started, propose the event start time
			defaultStartTime = eventStartTime;
		} else if (now.after(endOfEvent)) {
			// After the event has ended, propose the end of the event
			defaultStartTime = endOfEvent;
		} else {
			defaultStartTime = DateUtility.getCustomActivityStartDateTime(now, eventTimeZone);
		}

		return defaultStartTime;
	}

	private void showMeetingInviteFragment() {
		if (getDataModel() == null) {
			return;
		}

		Event event = Event.getSelectedEvent();
		if (event == null) {
			return;
		}

		Date defaultStartTime = calculateProposedStartTime(event);
		if (getActivity() == null || defaultStartTime == null) {
			return;
		}

		// The editor opens with the attendee pre-filled, and its result returns under
		// MEETING_INVITATION_REQUEST_CODE.
		EditScheduleItemIntentBuilder builder = EditScheduleItemIntentBuilder.newInstance(event);
		builder.startDate(defaultStartTime);
		builder.prepopulateAttendee(getDataModel());
		builder.editContext(TrackedParameterContext.ACTION_CONTEXT_DETAIL);
		startActivityForResult(builder.build(getActivity()), MEETING_INVITATION_REQUEST_CODE);
	}

	/**
	 * Handles the export action for exporting contact info. The action is handled in ContactExportHandlerFragment.
	 */
	private void exportContact() {
		// The headless export fragment is looked up by tag and reused when present, so repeated
		// taps do not add duplicates.
		ContactExportHandlerFragment exportFragment = (ContactExportHandlerFragment) getParentFragmentManager().findFragmentByTag(
				ContactExportHandlerFragment.TAG);
		if (exportFragment == null) {
			exportFragment = new ContactExportHandlerFragment();
			Bundle arg = new Bundle();
			// The export uses getOid(), which is the contact id once a model is loaded.
			arg.putString("oid", getOid());
			exportFragment.setArguments(arg);
			getParentFragmentManager().beginTransaction().add(exportFragment, ContactExportHandlerFragment.TAG).commit();
		}
		exportFragment.doExport();
	}

	private void showEditProfilePage() {
		// Show the profile page in settings
		if (getActivity() instanceof GuideActivity) {
			((GuideActivity) getActivity()).showProfileSettings();
		}
	}

	protected String getDetailContentTitle() {
		throw new AbstractMethodError();
	}

	@Override
	protected String getNoteTableName() {
		// Notes for both attendees and contacts are counted against the attendees table, keyed by
		// getNoteEntityOid.
		return "attendees";
	}
}
