package com.pelnenix.bearing.client.eventguide.guide.view

import android.accounts.Account
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler
import com.pelnenix.bearing.client.eventguide.guide.util.FeaturedSpeakerHelper
import com.pelnenix.bearing.client.eventguide.guide.util.getToday
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ContactViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.NoteViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SurveyActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ViewAllContactsViewModel
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.navigateToUrl as navigateToDynamicUrl
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.analytics.TrackedParameterContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Only the constant below is stored here, so cards built in separate calls share no data.
 */
object GuideCardsProvider {

    /**
     * Every content block that get creates receives this same value as its second constructor
     * argument.
     */
    private const val CARD_MAXIMUM_GRID_ROWS = 56

    /**
     * Unknown ids and ids whose data check fails both return the default GuideCard() from the next
     * line, so callers always receive a card rather than null.
     */
    fun get(cardId: Int): GuideCard {
        var guideCard = GuideCard()
        when (cardId) {
            R.id.build_schedule_card -> {
                val event = Event.getSelectedEvent()
                // The checks run left to right and stop at the first false one, so the
                // hasItemOnMySchedule query runs only when the event exists, the personal schedule
                // is enabled and the schedule is not hidden.
                if (event != null && event.isMyScheduleEnabled && !event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE) && !hasItemOnMySchedule()) {
                    // Authentication is checked again when the button is clicked, not when the
                    // card is built. A user who logs in after the card was shown therefore goes
                    // straight to the schedule tab, while a logged-out user reaches the login page
                    // with the same nxUrl.
                    val showListener = { view: View ->
                        val builder = CompassUriBuilder()
                        builder._encodedPath("nx://activities")
                        builder.appendQueryParameter("tab", R.id.schedule_tab.toString())
                        val nxUrl = builder.toString()
                        if (AuthenticationHelper.isAuthenticated()) {
                            view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, nxUrl))
                        } else {
                            AuthenticationHelper.redirectActivityToLoginPage(view.context, nxUrl)
                        }
                    }
                    val buttonContent = SimpleTextButtonViewModel(action = showListener)
                    // The body and button text are fixed when the card is built. The listener
                    // above makes its own decision at click time.
                    if (AuthenticationHelper.isAuthenticated()) {
                        buttonContent.text = getString(R.string.card_build_schedule_logged_in_body)
                        buttonContent.actionText = getString(R.string.card_build_schedule_logged_in_button)
                    } else {
                        buttonContent.text = getString(R.string.card_build_schedule_not_logged_in_body)
                        buttonContent.actionText = getString(R.string.card_build_schedule_not_logged_in_button)
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_build_schedule_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, CARD_MAXIMUM_GRID_ROWS, buttonContent))
                }
            }
            R.id.contacts_card -> {
                val contacts = getContacts()
                if (!contacts.isEmpty()) {
                    val contactsAction = { view: View ->
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://contacts"))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_contacts_header), getString(R.string.card_contacts_footer), contactsAction)

                    // With more than 15 contacts, the first 15 are kept and a
                    // ViewAllContactsViewModel tile is added, so 20 contacts give 16 tiles. With
                    // 15 or fewer, the list is used as it is. The explicit type argument makes the
                    // copy a MutableList of PersonViewModel, so the extra tile can be added.
                    val items = if (contacts.size > 15) {
                        contacts.take(15).toMutableList<@JvmSuppressWildcards PersonViewModel>().also {
                            it.add(ViewAllContactsViewModel())
                        }
                    } else {
                        contacts
                    }
                    guideCard.addContent(HorizontalListContent(R.layout.guide_card_contact_vertical, CARD_MAXIMUM_GRID_ROWS, items))

                    // The dialog needs supportFragmentManager, so export only runs when the
                    // clicked view's context is an AppCompatActivity. In any other context, the
                    // click does nothing.
                    val exportAction = { v: View ->
                        if (v.context is AppCompatActivity) {
                            val accountSelectionDialog = AccountSelectionDialog()
                            val args = Bundle()
                            // The accounts reach the dialog as a parcelable array under the
                            // "accounts" key of its arguments Bundle.
                            args.putParcelableArray("accounts", ContactsAPIHandler().accounts)
                            accountSelectionDialog.arguments = args
                            accountSelectionDialog.setDelegate(object : AccountSelectionDialog.AccountSelectionDelegate {
                                override fun onSelectAccount(account: Account) {
                                    // The flag is set on the shared AnalyticsEngine before the
                                    // export screen starts.
                                    AnalyticsEngine.isActionFromDEG = true
                                    // The chosen account travels to the contact export screen as
                                    // the "selectedAccount" extra.
                                    val intent = IntentBuilder()
                                        .buildBaseActivityIntentFromNxUrl(v.context, "nx://contactExport")
                                        ?.putExtra("selectedAccount", account)
                                    v.context.startActivity(intent)
                                }
                            })
                            // The dialog is shown under the fragment tag "centerFragment".
                            accountSelectionDialog.show((v.context as AppCompatActivity).supportFragmentManager, "centerFragment")
                        }
                    }
                    val exportButtonContent = SimpleTextButtonViewModel(action = exportAction, actionText = getString(R.string.card_contacts_export_button),)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, CARD_MAXIMUM_GRID_ROWS, exportButtonContent))
                }
            }
            R.id.event_survey_card -> {
                val surveyHubUrl = SettingsHelper.settingValueForName("surveyHubUrl")
                // TextUtils.isEmpty treats null and "" the same, so the card is skipped in both
                // cases. surveyHubUrl is a local val that passed this check, which is why the
                // later !! never meets null.
                if (!TextUtils.isEmpty(surveyHubUrl)) {
                    // When the login setting is absent, forceLogin defaults to true and the click
                    // goes through navigateToDynamicUrl. When the setting is present but disabled,
                    // the click uses NavigationHelper.navigateToUrl instead.
                    val forceLogin =
                        if (SettingsHelper.settingValueForName("surveyHubLoginRequired") != null) {
                            SettingsHelper.settingEnabledForKey("surveyHubLoginRequired")
                        } else {
                            true
                        }

                    guideCard = GuideCard(cardId, getString(R.string.card_survey_hub_header))
                    guideCard.addContent(BaseContent(
                        R.layout.guide_card_simple_text_button_content,
                        CARD_MAXIMUM_GRID_ROWS,
                        SimpleTextButtonViewModel(
                            text = getString(R.string.card_survey_hub_text),
                            actionText = getString(R.string.card_survey_hub_button),
                            action = { view ->
                                if (forceLogin) {
                                    navigateToDynamicUrl(
                                        view.context,
                                        surveyHubUrl!!
                                    )
                                } else {
                                    NavigationHelper.navigateToUrl(view.context, surveyHubUrl!!)
                                }
                            }
                        )
                    ))
                }
            }
            R.id.featured_sessions_card -> {
                // The query returns only featured sessions that have not ended yet, so sessions
                // already under way still appear.
                val schedules = getFeaturedSessions()
                if (!schedules.isEmpty()) {
                    val scheduleAction = { view: View ->
                        val builder = CompassUriBuilder()
                        builder._encodedPath("nx://activities")
                        builder.appendQueryParameter("tab", R.id.schedule_tab.toString())
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, builder.toString()))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_featured_sessions_header), getString(R.string.card_featured_sessions_footer), scheduleAction)
                    val event = Event.getSelectedEvent()
                    // Once the event has started, the card shows the first three sessions in query
                    // order, which is by start time and then by name. Before the start,
                    // ItemsRandomizer picks three of them instead.
                    val items = if (event != null && event.hasStarted()) {
                        schedules.take(3).toMutableList()
                    } else {
                        ItemsRandomizer.randomize(schedules, 3, false)
                    }
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_base, CARD_MAXIMUM_GRID_ROWS, items))
                }
            }
            R.id.featured_speakers_card -> {
                val personsViz = FeaturedSpeakerHelper.getFeaturedSpeakers()
                if (!personsViz.isEmpty()) {
                    guideCard = GuideCard(cardId, getString(R.string.card_featured_speakers_header))
                    // The "see all" footer appears only when the user may see a launch item that
                    // opens the Speakers custom list. The URL built below matches the three
                    // patterns that isFeaturedSpeakersFooterVisible searches for.
                    if (isFeaturedSpeakersFooterVisible()) {
                        guideCard.footer = getString(R.string.card_featured_speakers_footer)
                        guideCard.footerAction = { v ->
                            val builder: Uri.Builder = Uri.parse("nx://customList").buildUpon()
                            builder.appendQueryParameter("listName", "Speakers")
                            builder.appendQueryParameter("title", "Speakers")
                            v.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(v.context, builder.toString()))
                        }
                    }
                    val event = Event.getSelectedEvent()
                    // Up to 16 speakers are kept: the first 16 in helper order once the event has
                    // started, and a randomized pick before it.
                    val items = if (event != null && event.hasStarted()) {
                        personsViz.take(16).toMutableList()
                    } else {
                        ItemsRandomizer.randomize(personsViz, 16, false)
                    }
                    // Few speakers go in a single vertical list; otherwise the first one leads and the rest scroll horizontally
                    val pageSize = 4
                    // Worked example: 3 speakers give one vertical list of 3. 10 speakers give a
                    // vertical list with the first speaker and a horizontal list with the other 9.
                    if (items.size < pageSize) {
                        guideCard.addContent(VerticalListContent(R.layout.guide_card_person_base, CARD_MAXIMUM_GRID_ROWS, items))
                    } else {
                        guideCard.addContent(VerticalListContent(R.layout.guide_card_person_base, CARD_MAXIMUM_GRID_ROWS, items.take(1)))
                        guideCard.addContent(HorizontalListContent(R.layout.guide_card_person_vertical, CARD_MAXIMUM_GRID_ROWS, items.drop(1)))
                    }
                }
            }
            R.id.featured_sponsors_card -> {
                val sponsors = getFeaturedSponsors()
                if (!sponsors.isEmpty()) {
                    val sponsorsAction = { view: View ->
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://sponsors"))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_featured_sponsors_header), getString(R.string.card_featured_sponsors_footer), sponsorsAction)
                    // The grid has two columns, so with an odd count the last sponsor spans both.
                    // For example, 5 sponsors fill two full rows and then one full-width tile.
                    // This changes the view model itself, but getFeaturedSponsors builds fresh
                    // ones on every call.
                    if (sponsors.size % 2 == 1) {
                        sponsors.last().setGridColumnSpan(2)
                    }
                    guideCard.addContent(GridContent(R.layout.guide_card_featured_sponsors_item, CARD_MAXIMUM_GRID_ROWS, sponsors, 2))
                }
            }
            R.id.happening_now_card -> {
                val schedulesViz = getHappeningNowSchedules()
                // Exactly one running session is shown in full with its poll actions. Two or more
                // running sessions show a text linking to the schedule instead. None leaves the
                // card empty.
                if (schedulesViz.size == 1) {
                    guideCard = GuideCard(cardId, getString(R.string.card_happening_now_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, CARD_MAXIMUM_GRID_ROWS, schedulesViz[0]))
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_action, CARD_MAXIMUM_GRID_ROWS, getSurveyActions(schedulesViz[0], Survey.SurveyType.POLLING), false))
                } else if(schedulesViz.size > 1) {
                    val navigateListener = { view: View ->
                        val url = getMyScheduleUrl()
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_happening_now_header), getString(R.string.card_happening_now_footer), navigateListener)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, CARD_MAXIMUM_GRID_ROWS,
                        SimpleTextActionViewModel(getString(R.string.card_happening_now_concurrent_text), navigateListener)))
                }
            }
            R.id.notes_card -> {
                val notes = getNotes()
                if (!notes.isEmpty()) {
                    val notesAction = { view: View ->
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, "nx://notes"))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_notes_header), getString(R.string.card_notes_footer), notesAction)
                    // Only the three most recently updated notes are displayed.
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_base, CARD_MAXIMUM_GRID_ROWS, notes.take(3), false, true))

                    val exportAction = { view: View ->
                        val sharedNotes = notes.map { it.note }
                        view.context.startActivity(NotesSharingHelper().getSharingIntent(Event.getSelectedEvent(), sharedNotes))
                        AnalyticsEngine.logNoteExport(TrackedParameterContext.ACTION_CONTEXT_NAX_EVENT_GUIDE, notes.size)
                    }
                    val exportButtonContent = SimpleTextButtonViewModel(action = exportAction, actionText = getString(R.string.card_notes_export_button))
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, CARD_MAXIMUM_GRID_ROWS, exportButtonContent))
                }
            }
            R.id.recent_session_card -> {
                val schedules = getRecentSessionSchedules()
                // getRecentSessionSchedules returns at most two sessions, newest end time first,
                // and each one has a standard survey action. If both end at the same moment,
                // neither is preferred and a text links to the schedule. Otherwise the newest is
                // shown with its survey actions.
                if (schedules.size > 1 && schedules[0].endTime == schedules[1].endTime) {
                    val navigateListener = { view: View ->
                        val url = getMyScheduleUrl()
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_recent_session_header), getString(R.string.card_recent_session_footer), navigateListener)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, CARD_MAXIMUM_GRID_ROWS,
                        SimpleTextActionViewModel(getString(R.string.card_recent_session_concurrent_text), navigateListener)))
                } else if (schedules.size > 0) {
                    guideCard = GuideCard(cardId, getString(R.string.card_recent_session_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, CARD_MAXIMUM_GRID_ROWS, schedules[0]))
                    guideCard.addContent(VerticalListContent(R.layout.guide_card_schedule_action, CARD_MAXIMUM_GRID_ROWS, getSurveyActions(schedules[0], Survey.SurveyType.STANDARD), false))
                }
            }
            R.id.up_next_card -> {
                val schedules = getUpNextSchedules()
                // If the first two returned sessions start at the same time, a text linking to the
                // schedule replaces the single-session view.
                if (schedules.size > 1 && schedules[0].startTime == schedules[1].startTime) {
                    val navigateListener = { view: View ->
                        val url = getMyScheduleUrl()
                        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
                    }
                    guideCard = GuideCard(cardId, getString(R.string.card_up_next_header), getString(R.string.card_up_next_footer), navigateListener)
                    guideCard.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, CARD_MAXIMUM_GRID_ROWS,
                        SimpleTextActionViewModel(getString(R.string.card_up_next_concurrent_text), navigateListener)))
                } else if (schedules.size > 0) {
                    val schedule = schedules[0]
                    guideCard = GuideCard(cardId, getString(R.string.card_up_next_header))
                    guideCard.addContent(BaseContent(R.layout.guide_card_schedule_base, CARD_MAXIMUM_GRID_ROWS, schedule))
                    val session = schedule.session
                    // The map action is added only when the session has a non-empty locationOid.
                    if (session != null && !TextUtils.isEmpty(session.locationOid)) {
                        guideCard.addContent(BaseContent(R.layout.guide_card_schedule_action, CARD_MAXIMUM_GRID_ROWS, MapActionViewModel(session)))
                    }
                }
            }
        }

        return guideCard
    }

    /**
     * Strings are resolved through the application context, so cards can be built without an
     * Activity.
     */
    fun getString(@StringRes stringResId: Int): String =
        ApplicationDelegate.getContext().getString(stringResId)

    private fun getMyScheduleUrl(): String {
        val event = Event.getSelectedEvent()
        return if (event?.isMyScheduleEnabled == true) {
            NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule")
        } else {
            val builder = CompassUriBuilder()
            builder._encodedPath("nx://activities")
            builder.appendQueryParameter("tab", R.id.schedule_tab.toString())
            val scheduleUrl = builder.toString()
            scheduleUrl
        }
    }

    /**
     * The builder is returned before build() is called, so callers can add time bounds first. When
     * the personal schedule is on, the query reads the "my-schedule" list for the logged-in user
     * and skips declined invitations. When it is off, or no event is selected, it reads
     * "activity-tracks".
     */
    fun getMyScheduleCriteriaHelperBuilder(): ScheduleCriteriaHelper.Builder {
        val event = Event.getSelectedEvent()
        return if (event?.isMyScheduleEnabled == true) {
            ScheduleCriteriaHelper.Builder().apply {
                listName("my-schedule")
                ignoreState(ScheduleItemInvitee.State.DECLINED)
                onlyLoggedInUser(User.getInstance().ident)
            }
        } else {
            ScheduleCriteriaHelper.Builder().apply {
                listName("activity-tracks")
            }
        }
    }

    fun getFeaturedSessions(): List<ScheduleViewModel> {
        val event = Event.getSelectedEvent()
        if (event != null) {
            val listUri = EventContentProvider.buildListUri(event, "activity-tracks").build()
            // Times are formatted in the event's time zone with a fixed-width pattern and
            // Locale.US. Strings in this pattern sort in the same order as the times they
            // represent, which the string comparison in the selection relies on.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormatter.timeZone = event.timeZone()
            // "Now" in the event's time zone is the only time bound. Results are sorted by start
            // time, then by name without regard to case.
            val cursor = ApplicationDelegate.getContext().contentResolver.query(listUri, null,
                "featured = ? and end_datetime > ?",
                arrayOf("1", dateFormatter.format(getToday(dateFormatter.timeZone).time)),
                "start_datetime, name COLLATE NOCASE ASC")

            val featuredSessions = ArrayList<ScheduleViewModel>()
            // A null cursor leaves the list empty. use closes the cursor even if a row fails to
            // convert.
            cursor?.use {
                while (it.moveToNext()) {
                    featuredSessions.add(ScheduleViewModel(it))
                }
            }
            return featuredSessions
        }
        // With no selected event, the list is empty and the featured sessions card is not shown.
        return ArrayList()
    }

    private fun getHappeningNowSchedules(): List<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()
        // With no event time zone, the list is empty and the happening-now card is not shown.
        if (timeZone != null) {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormatter.timeZone = timeZone

            val criteriaBuilder = getMyScheduleCriteriaHelperBuilder()
            // The item must start before now and end after now, meaning it is in progress.
            // getToday is called separately for each bound.
            criteriaBuilder.startTimeBefore(dateFormatter.format(getToday(dateFormatter.timeZone).time))
            criteriaBuilder.endTimeAfter(dateFormatter.format(getToday(dateFormatter.timeZone).time))
            val criteriaHelper = criteriaBuilder.build()
            // No sort order is passed, so the rows come back in whatever order the provider uses
            // by default.
            val cursor = ApplicationDelegate.getContext().contentResolver.query(criteriaHelper.listUri, null, criteriaHelper.selection, criteriaHelper.selectionArgs, null)

            val happeningNowSchedules = ArrayList<ScheduleViewModel>()
            cursor?.use {
                while (it.moveToNext()) {
                    happeningNowSchedules.add(ScheduleViewModel(it, false, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE))
                }
            }
            return happeningNowSchedules
        }
        return ArrayList()
    }

    private fun getUpNextSchedules(): List<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()
        if (timeZone != null) {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormatter.timeZone = timeZone

            // The window runs from now to 24 hours later. For example, at 22:00 it reaches 22:00
            // on the next day, across midnight, because adding to HOUR_OF_DAY carries into the
            // date.
            val endingOn = getToday(dateFormatter.timeZone)
            endingOn.add(Calendar.HOUR_OF_DAY, 24)

            val criteriaBuilder = getMyScheduleCriteriaHelperBuilder()
            criteriaBuilder.startTimeAfter(dateFormatter.format(getToday(dateFormatter.timeZone).time))
            criteriaBuilder.startTimeBefore(dateFormatter.format(endingOn.time))
            val criteriaHelper = criteriaBuilder.build()
            // This query uses the criteria helper's own sort order, and the up-next card takes its
            // first rows in that order.
            val cursor = ApplicationDelegate.getContext().contentResolver.query(criteriaHelper.listUri, null, criteriaHelper.selection, criteriaHelper.selectionArgs, criteriaHelper.sortOrder)

            val upNextSchedules = ArrayList<ScheduleViewModel>()
            cursor?.use {
                while (it.moveToNext()) {
                    upNextSchedules.add(ScheduleViewModel(it, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.SHOW_IF_NO_MAP))
                }
            }
            return upNextSchedules
        }
        return ArrayList()
    }

    private fun getRecentSessionSchedules(): List<ScheduleViewModel> {
        val recentSchedules = ArrayList<ScheduleViewModel>()
        val event = Event.getSelectedEvent()
        // Without the survey feature, the list stays empty and the recent session card is not
        // shown.
        if (event != null && event.featureEnabled(Event.Feature.SURVEY)) {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dateFormatter.timeZone = event.timeZone()

            // The window covers items that ended in the last 12 hours. At 14:00, for example, it
            // keeps items that ended between 02:00 and 14:00.
            val startingWith = getToday(dateFormatter.timeZone)
            startingWith.add(Calendar.HOUR_OF_DAY, -12)

            val criteriaBuilder = getMyScheduleCriteriaHelperBuilder()
            criteriaBuilder.endTimeAfter(dateFormatter.format(startingWith.time))
            criteriaBuilder.endTimeBefore(dateFormatter.format(getToday(dateFormatter.timeZone).time))
            val criteriaHelper = criteriaBuilder.build()
            // Sorting by end time, newest first, lets the loop below keep the most recently
            // finished sessions.
            val cursor = ApplicationDelegate.getContext().contentResolver.query(criteriaHelper.listUri, null, criteriaHelper.selection, criteriaHelper.selectionArgs, "end_datetime DESC")
            cursor?.use {
                // The loop stops once two sessions are kept. Sessions without a standard survey
                // action are skipped, so an older session with a survey can take the place of a
                // newer one without a survey.
                while (it.moveToNext() && recentSchedules.size < 2) {
                    val schedule = ScheduleViewModel(it, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE)
                    if (getSurveyActions(schedule, Survey.SurveyType.STANDARD).size > 0) {
                        recentSchedules.add(schedule)
                    }
                }
            }
        }
        return recentSchedules
    }

    /**
     * This returns an empty list when the schedule has no session, when the matching feature is
     * off, or for survey types other than poll and standard.
     */
    private fun getSurveyActions(schedule: ScheduleViewModel, surveyType: Survey.SurveyType): List<ScheduleActionViewModel> {
        val actions = ArrayList<ScheduleActionViewModel>()
        schedule.session?.let { session ->
            val event = Event.getSelectedEvent()

            // This validation ensures that the button related to feature Poll is blocked when the feature
            // is turned off to the event that the mobile app is subscribed.
            if (surveyType == Survey.SurveyType.POLLING && (event == null || !event.featureEnabled(Event.Feature.POLL))) {
                return actions
            }

            // This validation ensures that the button related to feature Survey is blocked when the feature
            // is turned off to the event that the mobile app is subscribed.
            if (surveyType == Survey.SurveyType.STANDARD && (event == null || !event.featureEnabled(Event.Feature.SURVEY))) {
                return actions
            }

            // Only polls and standard surveys produce actions
            if (surveyType != Survey.SurveyType.POLLING && surveyType != Survey.SurveyType.STANDARD) {
                return actions
            }

            // The session's tag names are collected into a set and passed with the session to find
            // its related surveys.
            val relatedTags = Tag.getRelatedTagsForEntity("activities", session.oid, "name COLLATE NOCASE ASC")
                .map { it.name }.toSet()
            val surveys = Survey.getRelatedSurveys(session, relatedTags, surveyType)
            for (survey in surveys) {
                // No else branch is needed, because every other survey type has already returned
                // above.
                when (surveyType) {
                    Survey.SurveyType.POLLING -> {
                        val actionViewModel = when {
                            // When a session has several surveys, the first action is created with
                            // both flags true and each later one with false. For example, three
                            // surveys give (true, true), (false), (false). A single survey uses
                            // the constructor defaults. The standard branch below follows the same
                            // rule.
                            surveys.size > 1 && actions.size == 0 -> PollActionViewModel(survey, session, true, true)
                            surveys.size > 1 && actions.size > 0 -> PollActionViewModel(survey, session, false)
                            else -> PollActionViewModel(survey, session)
                        }
                        actions.add(actionViewModel)
                    }
                    Survey.SurveyType.STANDARD -> {
                        val actionViewModel = when {
                            surveys.size > 1 && actions.size == 0 -> SurveyActionViewModel(survey, session, true, true)
                            surveys.size > 1 && actions.size > 0 -> SurveyActionViewModel(survey, session, false)
                            else -> SurveyActionViewModel(survey, session)
                        }
                        actions.add(actionViewModel)
                    }
                }
            }
        }

        return actions
    }

    /**
     * Returns true as soon as one launch item whose URL contains all three fragments is allowed
     * for the user by its group restriction. If there are no matches, or none is allowed, it
     * returns false. The % wildcards let the query parameters appear in any order.
     */
    fun isFeaturedSpeakersFooterVisible(): Boolean {
        val selection = "url LIKE ? AND url LIKE ? AND url LIKE ?"
        val launchItems = LaunchItem.findByCriteria(LaunchItem::class.java, selection, *arrayOf("%nx://customList%", "%listName=Speakers%", "%title=Speakers%"))
        for (launchItem in launchItems) {
            if (GroupRestriction.isUserAllowedToViewEntity("launch_items", launchItem.oid)) {
                return true
            }
        }
        return false
    }

    /**
     * IFNULL maps a null asset_url to an empty string, so only featured sponsors that have an
     * asset are returned, sorted by organization name without regard to case.
     */
    fun getFeaturedSponsors(): List<SponsorViewModel> {
        val cursor = ApplicationDelegate.getContext().contentResolver.query(
            SponsorsContentProvider.getUri(), null,
            "featured = ? AND IFNULL(asset_url, '') != ''", arrayOf("1"),
            "organization_name COLLATE NOCASE ASC")
        val featuredSponsors = ArrayList<SponsorViewModel>()
        cursor?.use {
            while (it.moveToNext()) {
                featuredSponsors.add(SponsorViewModel(it))
            }
        }
        return featuredSponsors
    }

    /**
     * This always queries the "my-schedule" list for the logged-in user, ignoring declined items,
     * whatever the event's personal schedule setting. The return inside use closes the cursor
     * before returning. A null cursor gives false.
     */
    fun hasItemOnMySchedule(): Boolean {
        val criteriaBuilder = ScheduleCriteriaHelper.Builder().apply {
            listName("my-schedule")
            ignoreState(ScheduleItemInvitee.State.DECLINED)
            onlyLoggedInUser(User.getInstance().ident)
        }
        val criteriaHelper = criteriaBuilder.build()
        val cursor = ApplicationDelegate.getContext().contentResolver.query(criteriaHelper.listUri, null, criteriaHelper.selection, criteriaHelper.selectionArgs, null)
        cursor?.use {
            return it.count > 0
        }
        return false
    }

    private fun getContacts(): MutableList<PersonViewModel> {
        val contacts = ArrayList<PersonViewModel>()

        // Only accepted contacts are selected. julianday turns the updated_at text into a number,
        // so the most recently updated contacts sort first.
        val selection = String.format("%s == '%s'", "status", Contact.Status.accepted)
        val order = String.format("julianday(%s) DESC", "updated_at")
        Contact.findByCriteria(Contact::class.java, selection, emptyArray<String>(), order).forEach {
            contacts.add(ContactViewModel(it))
        }

        return contacts
    }

    private fun getNotes(): List<NoteViewModel> {
        val notes = ArrayList<NoteViewModel>()

        // In SQL, "status != ?" is not true for a NULL status, so the extra IS NULL clause keeps
        // notes that have no status while still dropping deleted ones.
        val selection = "share_type = ?  AND ( status != ? OR status IS NULL )"
        val selectionArgs = arrayOf(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name)
        val order = String.format("julianday(%s) DESC", "updated_at")

        val compassItems = CompassItem.findByCriteria(CompassItem::class.java, selection, selectionArgs, order)
        compassItems.forEach {
            // Each item is wrapped in a MyNote together with the name SocialSharingHandler gives
            // for its linked entity, so the card can show what the note belongs to.
            notes.add(NoteViewModel(MyNote(it, SocialSharingHandler.getSharedItemName(it.entityTableName, it.entityRecordOid))))
        }

        return notes
    }
}
