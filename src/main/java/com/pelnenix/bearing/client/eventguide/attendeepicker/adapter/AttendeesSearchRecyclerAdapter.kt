/*
 * Shows attendee search results from a database cursor as data-bound rows. Each bind moves the
 * cursor to the row's position, copies that row into ContentValues to build an Attendee, and hands
 * the Attendee to the ViewHolder. The picker view model goes along with it and acts as the click
 * handler for every row. swapCursor replaces the backing cursor and redraws the whole list, and a
 * null cursor shows an empty list.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.databinding.AttendeesListItemBinding

/**
 * Adapter for the Recyclerview that contains attendee search results.
 */
class AttendeesSearchRecyclerAdapter(private var cursor: Cursor?,
                                     private var viewModel: AttendeePickerViewModel?)
    : RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.ViewHolder>() {

    /**
     * ViewHolder class to hold the views for a search result.
     */
    inner class ViewHolder(private val binding: AttendeesListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bindViewHolder(attendee: Attendee?, model: AttendeePickerViewModel?) {

            val viewModel = AttendeeListItemViewModel.newInstance(attendee)

            binding.viewModel = viewModel
            binding.clickHandler = model
            // Forces the binding to apply now rather than on the next frame, so a recycled row
            // never briefly shows the previous attendee.
            binding.executePendingBindings()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeesSearchRecyclerAdapter.ViewHolder {
        val binding = AttendeesListItemBinding.inflate(LayoutInflater.from(parent.context),
                parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AttendeesSearchRecyclerAdapter.ViewHolder, position: Int) {
        cursor?.let { cursor ->
            cursor.moveToPosition(position)
            val values = ContentValues()
            // Copies each column of the current row into the values, keyed by column name.
            DatabaseUtils.cursorRowToContentValues(cursor, values)
            val attendee = Attendee(values)
            holder.bindViewHolder(attendee, viewModel)
        }
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    /**
     * Swap the Cursor within the adapter and refresh the list.
     */
    fun swapCursor(cursor: Cursor?) {
        this.cursor = cursor
        // Every row is rebound, because no changed positions are known.
        notifyDataSetChanged()
    }

    fun setSearchTerm(searchTerm: String?) {

    }
}
