package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField

import com.pelnenix.arch.lifecycle.ScopedViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsManager
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * View model for the Event Guide main page
 */
class GuideViewModel : ScopedViewModel() {

    /**
     * Indicates whether cards are loading in the background.
     */
    val loading = ObservableBoolean()

    /**
     * An ordered, live list of our guide cards.
     */
    val cards = ObservableField<MutableList<GuideCard>>()

    /**
     * Set to position(s) of any cards changed in [cards].
     */
    val cardChangedPositions = ObservableField<Set<Int>>()

    /**
     * Returns -1 when no card has this id or when [cards] has not been loaded yet, so callers must
     * check for a negative result before indexing.
     */
    private fun getCardIndex(guideCardId : Int) : Int {
        return cards.get()?.indexOfFirst { guideCardId == it.id } ?: -1
    }

    private fun getCardIndex (card : GuideCard) : Int {
        return getCardIndex(card.id)
    }

    /**
     * Loads our GuideCards asynchronously on a background IO thread.
     */
    fun loadCards() {
        // Runs on the UI scope so the observable fields are set on the main thread; only the card
        // fetch itself is moved to the IO dispatcher.
        uiScope.launch {
            loading.set(true)
            cards.set(withContext(Dispatchers.IO) {
                    GuideCardsManager.getCards()
                })
            loading.set(false)
            // The Live Q&A check waits until the cards are set, because it looks up the Happening
            // Now card in [cards].
            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                checkLiveQA()
            }
        }
    }

    /**
     * Replaces the contents of the [GuideCard] represented by [card] in [cards]. Also sets
     * [cardChangedPositions] to the position of the updated card, indicating it should be flashed
     * to make the change noticeable to the user.
     */
    private fun updateCard(card : GuideCard) {
        // Cards not found in the list are ignored, so a card removed during a reload is never
        // written back.
        getCardIndex(card).takeIf { it > -1 }?.let { cardAt ->
            cards.get()?.set(cardAt, card)
            cardChangedPositions.set(setOf(cardAt))
        }
    }

    /**
     * If possible, queries Happening Now session to see if it has Live QA enabled, updating GuideCard
     * if so.
     */
    private suspend fun checkLiveQA() {

        // See if we even have a happening now card
        val cardPosition = getCardIndex(R.id.happening_now_card)
        // This also covers [cards] being null, because getCardIndex returns -1 in that case.
        if (cardPosition <= -1) {
            return
        }

        // If so, can it provide us with our session?
        val card = cards.get()?.get(cardPosition) ?: return
        // Only the first content entry is inspected; an empty contents list would throw here
        // rather than return.
        val content = card.contents?.get(0) as? BaseContent ?: return
        // Both checks are needed: the card must use the schedule layout and must hold a
        // ScheduleViewModel under key 56 before its session can be read.
        if (content.layoutId != R.layout.guide_card_schedule_base
                || content.data[56] !is ScheduleViewModel) {
            return
        }
        val session = (content.data[56] as ScheduleViewModel).session ?: return

        // Query Live Q&A state endpoint for our session
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE).apply {
            appendPath(session.oid)
        }
        // Blocks on the HTTP response off the main thread, then continues on the UI scope to
        // change the card.
        withContext(Dispatchers.IO) {
            CompassHttpClient.getInstance().get(url.toString(), null,null).waitForResponse()
        }.takeIf { it.statusCode == 200 && it is JsonHttpResult }?.let { result ->

            // Is Live Q&A enabled for the session?
            val qaState = SessionLiveQAState((result as JsonHttpResult).json ?: JSONObject())
            // A JSON body that is null is treated as an empty object, so the state is parsed
            // without throwing and its values decide whether the button is added.
            if (qaState.isEnabled) {

                // Yes, add Live QA button!
                card.addContent(BaseContent(R.layout.guide_card_schedule_action,
                        56, LiveQAActionViewModel(qaState, session)))

                // And update card in our list
                updateCard(card)
            }
        }
    }

}
