/*
 * Turns a survey attached to a session into a schedule action card. The icon and heading appear
 * only when showIcon is set, and isPlural picks the singular or plural header text. The button
 * click launches the survey.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.pollingsdk.client.SurveyHelper

class PollActionViewModel(
        survey: Survey,
        session: Session,
        showIcon: Boolean = true,
        isPlural: Boolean = false
) : ScheduleActionViewModel {
    /**
     * Uses 0 in place of a drawable id when showIcon is false.
     */
    override val iconResId: Int = if (showIcon) R.drawable.ic_poll else 0
    override val actionIcon: Int = 0
    override val heading: String = if (showIcon && !isPlural) {
        getString(R.string.card_happening_now_action_poll_header)
    } else if (showIcon && isPlural) {
        getString(R.string.card_happening_now_action_poll_header_plural)
    } else {
        ""
    }
    /**
     * A null survey name gives an empty description.
     */
    override val description: String = survey.name ?: ""
    override val actionText: String = getString(R.string.card_happening_now_action_poll_button)
    /**
     * Sets the AnalyticsEngine flag before launching the survey with the clicked view's context.
     */
    override val action: OnClick = { v ->
        AnalyticsEngine.isActionFromDEG = true
        SurveyHelper(survey, session, v.context).launchSurvey()
    }
}
