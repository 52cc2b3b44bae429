/*
 * RecyclerView adapter that displays a list of GuideCard objects. Each holder inflates the shared
 * base card layout and binds the card to it. The card then adds its own content views into the
 * holder's content container.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.util.BindableAdapter
import com.pelnenix.bearing.databinding.GuideCardBaseBinding

class GuideCardsAdapter : RecyclerView.Adapter<GuideCardsAdapter.ViewHolder>(), BindableAdapter {

    private var cards: List<GuideCard> = listOf()

    override fun setData(data: List<*>) {
        // The cast is unchecked, so elements are only checked as GuideCard when a holder binds
        // them.
        @Suppress("UNCHECKED_CAST")
        cards = data as List<GuideCard>
        // Any new list triggers a full refresh with no item diffing.
        notifyDataSetChanged()
    }

    override fun notifyItemsChanged(positions: Set<Int>) {
        positions.forEach(this::notifyItemChanged)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = GuideCardBaseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(cards[position])
    }

    override fun getItemCount(): Int = cards.size

    /**
     * Each position is its own view type, so a recycled holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int) = position

    inner class ViewHolder(private val baseBinding: GuideCardBaseBinding) :
        RecyclerView.ViewHolder(baseBinding.root) {

        fun bind(card: GuideCard) {
            baseBinding.setVariable(BR.card, card)
            baseBinding.cardContainer.id = card.id
            // Clearing the container first keeps a rebound holder from stacking the previous
            // card's views.
            baseBinding.cardContent.removeAllViews()
            card.bindContentsToParent(baseBinding.cardContent)
            // Applies the bindings immediately instead of on the next frame, so the card shows its
            // data at once.
            baseBinding.executePendingBindings()
        }
    }
}
