/*
 * Maps each detail-page action button kind, together with the button's current selected state, to
 * a pair of string resources. It then applies that pair to the toggle button's visible text and
 * accessibility description. The single entry point reads the button's own selected flag, so
 * callers should update selection before calling it. A value of -1 in either half of the pair
 * leaves that property untouched.
 */
package com.pelnenix.bearing.client.eventguide.detail

import com.pelnenix.bearing.R
import com.pelnenix.view.StyledCustomToggleButton

object DetailButtonUtil {
  enum class DetailButtonType {
    NOTE, REMINDER, ADD_SESSION, BOOKMARK, PHOTO, MESSAGE, CONTACT, MEETING
  }

  @JvmStatic
  fun setDetailButtonText(button: StyledCustomToggleButton, type: DetailButtonType) {
    val context = button.context
    val isSelected = button.isSelected

    // Each branch yields titleResId to actionDescriptionResId, with -1 marking no resource. For
    // example, a selected BOOKMARK gets the bookmarked title and the active description. NOTE only
    // ever changes the description and keeps whatever text the button already shows.
    val (titleResId, actionDescriptionResId) = when (type) {
      DetailButtonType.NOTE -> {
        if (isSelected) {
          -1 to R.string.description_buttonbar_note_active
        } else {
          -1 to R.string.description_buttonbar_note
        }
      }
      DetailButtonType.REMINDER -> {
        if (isSelected) {
          -1 to R.string.description_session_buttonbar_reminder_active
        } else {
          -1 to R.string.description_session_buttonbar_reminder
        }
      }
      DetailButtonType.ADD_SESSION -> {
        if (isSelected) {
          R.string.detail_page_action_bar_added to R.string.description_session_buttonbar_schedule_active
        } else {
          R.string.detail_page_action_bar_add to R.string.description_session_buttonbar_schedule
        }
      }
      DetailButtonType.BOOKMARK -> {
        if (isSelected) {
          R.string.detail_page_action_bar_bookmarked to R.string.description_buttonbar_bookmark_active
        } else {
          R.string.detail_page_action_bar_bookmark to R.string.description_buttonbar_bookmark
        }
      }
      // PHOTO and MEETING set neither property, so the call leaves these buttons exactly as they
      // were.
      DetailButtonType.PHOTO -> {
        -1 to -1
      }
      DetailButtonType.MESSAGE -> {
        if (isSelected) {
          -1 to R.string.description_session_buttonbar_message_active
        } else {
          -1 to R.string.description_session_buttonbar_message
        }
      }
      DetailButtonType.CONTACT -> {
        if (isSelected) {
          R.string.detail_page_action_bar_connected_contact to R.string.description_session_buttonbar_contact_connected
        } else {
          R.string.detail_page_action_bar_pending_contact to R.string.description_session_buttonbar_contact_pending
        }
      }
      DetailButtonType.MEETING -> {
        -1 to -1
      }
    }

    if (titleResId != -1) {
      button.text = context.getString(titleResId)
    }
    if (actionDescriptionResId != -1) {
      button.contentDescription = context.getString(actionDescriptionResId)
    }
  }
}
