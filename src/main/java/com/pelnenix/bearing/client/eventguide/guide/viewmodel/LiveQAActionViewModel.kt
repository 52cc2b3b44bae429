package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * Visualizes Live Q&A action card presented on [GuideCard] for our 'Happening Now' session.
 */
class LiveQAActionViewModel(state : SessionLiveQAState, session : Session)
    : ScheduleActionViewModel {

    /**
     * This action shows a heading and a button but no description or action icon; 0 means no icon.
     */
    override val iconResId = R.drawable.ic_liveqa
    override val heading = getString(R.string.card_happening_now_action_liveqa_header)
    override val description = ""
    override val actionText = getString(R.string.card_happening_now_action_liveqa_button)
    override val actionIcon = 0

    /**
     * Navigates user to Live Q&A screen for Happening Now session
     */
    override val action: (View) -> Unit = {

        val url = CompassUriBuilder().apply {
            _encodedPath("nx://questionSubmission")
            appendQueryParameter("session_oid", session.oid)
            appendQueryParameter("isModerator", "${state.isModerator}")
            appendQueryParameter("post_question_url", state.postQuestionUrl);
        }

        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, url.toString())
        val context = it.context
        if (context is EventGuideController) {
            // any link display from DEG, then we set this boolean true, and we expect it should be set false when back to DEG
            AnalyticsEngine.isActionFromDEG = true
            // The activity is started only from an EventGuideController. From any other context
            // the tap does nothing, and the analytics flag stays unset.
            intent?.let { context.startActivityForResult(it, 555) }
        }
    }
}
