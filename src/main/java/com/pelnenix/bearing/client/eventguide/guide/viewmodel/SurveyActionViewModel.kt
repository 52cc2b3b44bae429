/*
 * Describes a schedule action card that offers a survey for a session. Tapping its button sets an
 * analytics flag and then launches the survey through SurveyHelper.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.pollingsdk.client.SurveyHelper

class SurveyActionViewModel(
    survey: Survey,
    session: Session,
    hasIcon: Boolean = true,
    isPlural: Boolean = false
) : ScheduleActionViewModel {
    override val actionIcon: Int = 0
    /**
     * With hasIcon false, the icon is 0 and the heading below is empty whatever isPlural is. With
     * hasIcon true, isPlural picks the singular or plural header string.
     */
    override val iconResId: Int = (if (hasIcon) R.drawable.ic_survey else 0)
    override val heading: String = (
            if (hasIcon && !isPlural)
                getString(R.string.card_recent_session_action_survey_header_singular)
            else if (hasIcon && isPlural)
                getString(R.string.card_recent_session_action_survey_header_plural)
            else
                ""
            )
    /**
     * A survey with no name gives an empty description.
     */
    override val description: String = survey.name ?: ""
    override val actionText: String = getString(R.string.card_recent_session_action_survey_button)

    /**
     * The shared AnalyticsEngine.isActionFromDEG flag is set to true before the launch, and
     * nothing here resets it.
     */
    override val action: (View) -> Unit = { view ->
        AnalyticsEngine.isActionFromDEG = true
        SurveyHelper(survey, session, view.context).launchSurvey()
    }
}
