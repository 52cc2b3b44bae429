/*
 * Builds the guide cards to show for the selected event. It picks one of three fixed orderings,
 * depending on whether the event has not started, is underway or has ended, and then drops
 * placeholder cards. The lists are rebuilt from the provider on each call.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.model.Event

object GuideCardsManager {
    private fun getBeforeCards() = listOf(
        GuideCardsProvider.get(R.id.build_schedule_card),
        GuideCardsProvider.get(R.id.happening_now_card),
        GuideCardsProvider.get(R.id.up_next_card),
        GuideCardsProvider.get(R.id.recent_session_card),
        GuideCardsProvider.get(R.id.featured_speakers_card),
        GuideCardsProvider.get(R.id.featured_sessions_card),
        GuideCardsProvider.get(R.id.featured_sponsors_card)
    )

    private fun getDuringCards() = listOf(
        GuideCardsProvider.get(R.id.build_schedule_card),
        GuideCardsProvider.get(R.id.happening_now_card),
        GuideCardsProvider.get(R.id.up_next_card),
        GuideCardsProvider.get(R.id.recent_session_card),
        GuideCardsProvider.get(R.id.event_survey_card),
        GuideCardsProvider.get(R.id.featured_speakers_card),
        GuideCardsProvider.get(R.id.featured_sessions_card),
        GuideCardsProvider.get(R.id.featured_sponsors_card)
    )

    private fun getAfterCards() = listOf(
        GuideCardsProvider.get(R.id.happening_now_card),
        GuideCardsProvider.get(R.id.up_next_card),
        GuideCardsProvider.get(R.id.recent_session_card),
        GuideCardsProvider.get(R.id.event_survey_card),
        GuideCardsProvider.get(R.id.contacts_card),
        GuideCardsProvider.get(R.id.notes_card),
        GuideCardsProvider.get(R.id.featured_speakers_card),
        GuideCardsProvider.get(R.id.featured_sessions_card),
        GuideCardsProvider.get(R.id.featured_sponsors_card)
    )

    /**
     * Returns a new mutable list on each call, so a caller can edit it without affecting later
     * results.
     */
    fun getCards(): MutableList<GuideCard> {
        Event.getSelectedEvent()?.let { event ->
            val cards = when {
                // Ended is tested before started, so an event that reports both gets the
                // after-event set. That set drops the schedule card and adds the survey, contacts
                // and notes cards.
                event.hasEnded() -> getAfterCards()
                // Underway events get the pre-event cards plus the survey card, placed after the
                // recent session card.
                event.hasStarted() -> getDuringCards()
                else -> getBeforeCards()
            }

            // Filter out any "dummy" cards
            return mutableListOf<GuideCard>().apply {
                cards.forEach {
                    if (it.id != -1) {
                        add(it)
                    }
                }
            }
        }

        // With no selected event the result is an empty mutable list, not null.
        return mutableListOf()
    }
}
