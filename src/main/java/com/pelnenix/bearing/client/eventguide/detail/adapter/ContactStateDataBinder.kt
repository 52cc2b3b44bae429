/*
 * Supplies a single fixed row with no data to a RecyclerView through the shared data-bind adapter,
 * as a placeholder for a contact's visibility state. The layout is the private-state view when the
 * feature flag is off. Otherwise it is the not-connected or hidden view, depending on
 * showNotConnected.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder

class ContactStateDataBinder(dataBindAdapter: RecyclerViewDataBindAdapter, showNotConnected: Boolean) : RecyclerViewDataBinder<ContactStateDataBinder.ViewHolder>(dataBindAdapter) {
  /**
   * Computed once when the binder is constructed, so a later change to the flag does not switch
   * the layout of an existing binder.
   */
  private val layoutId = when (ApplicationSettings.isFeatureEnabled("attendee_privacy_setting_update")) {
    false -> R.layout.view_detail_private_state
    true -> when(showNotConnected) {
      true -> R.layout.view_detail_not_connected_state
      else -> R.layout.view_detail_hidden_state
    }
  }

  override fun newViewHolder(parent: ViewGroup): ViewHolder {
    val inflater = LayoutInflater.from(parent.context)

    val view = inflater.inflate(layoutId, parent, false)

    return ViewHolder(view)
  }

  override fun bindViewHolder(holder: ViewHolder, position: Int) {
    // no binding required
  }

  /**
   * Always one row, since nothing backs it but the layout.
   */
  override fun getItemCount(): Int {
    return 1
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
